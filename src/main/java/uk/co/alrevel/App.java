/*
 * Starts a 1080 by 720 JavaFX window whose grid shows the video view in row 0 and its control bar
 * in row 1. The controls take the player in their constructor and subscribe to it, so the player
 * must exist first.
 */
package uk.co.alrevel;

import java.net.MalformedURLException;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class App extends Application {

    @Override
    public void start(Stage stage) throws MalformedURLException{
        
        int mediaWidth = 400;
        Double mediaX = 300.0;
        Double mediaY = 200.0;
        int BCMP_ColumnIndex = 0;
        int BCMP_RowIndex = 0;
        int BCMC_ColumnIndex = 0;
        int BCMC_RowIndex = 1;
        int sceneWidth = 1080;
        int sceneHeight = 720;

        // A relative path, resolved against the working directory at launch.
        String mediaPath = "testFiles/clock.mp4";

        BCMediaPlayer BCMP = new BCMediaPlayer(mediaPath);
        BCMP.setWidth(300);
        BCMP.setMediaPosition(mediaX,mediaY);

        BCMediaControls BCMC = new BCMediaControls(BCMP);
        BCMC.setWidth(300);
        BCMC.setIconSpacing(5);

        GridPane grid = new GridPane();
        grid.add(BCMP,BCMP_ColumnIndex,BCMP_RowIndex);
        grid.add(BCMC,BCMC_ColumnIndex,BCMC_RowIndex);

        Scene scene = new Scene(grid,sceneWidth,sceneHeight);
        stage.setScene(scene);
        stage.show();
    }

    public static void main(String[] args) {
        launch();
    }
}
