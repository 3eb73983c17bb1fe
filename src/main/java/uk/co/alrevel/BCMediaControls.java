/*
 * Builds the control bar for one BCMediaPlayer: a progress slider with a time label, play/pause,
 * stop and mute buttons, a volume slider and the file name. Clicks and drags call into the player,
 * and the player's playback, play/pause and volume listeners push its state back into the icons,
 * slider and label. The constructor builds every node before setUpFraming lays them out, and
 * setWidth and setIconSpacing rerun that layout.
 */
package uk.co.alrevel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BiConsumer;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class BCMediaControls extends VBox {
    
    private ImageView playIcon;
    private ImageView pauseIcon;
    private ImageView stopIcon;
    private ImageView volumeLowIcon;
    private ImageView volumeMidIcon;
    private ImageView volumeHighIcon;
    private ImageView volumeMuteIcon;
    private Slider progressSlider;
    private Slider volumeSlider;
    private Button playPauseButton;
    private Button stopButton;
    private Button muteButton;
    private Label fileNameLabel;
    private Label progressLabel;

    // Define constants
    private final int PROGRESS_SLIDER_WIDTH = 100;
    private int VOLUME_SLIDER_WIDTH = 50;
    private final int BUTTON_WIDTH = 30;
    private final int BUTTON_HEIGHT = 25;
    private final int ICON_SIZE = 15;
    private BCMediaPlayer mediaPlayer;
    private double volumeSliderMin = 0;
    private double volumeSliderMax = 100;
    private double progressSliderMin = 0;
    /**
     * The progress slider starts with a range of 0 to 1 and is rescaled to the media length in
     * milliseconds once the player is ready or reports a time.
     */
    private double progressSliderMax = 1;
    private double progressSliderValue = 0;

    // Same Panel
    private int playPauseButtonColumnIndex = 0;
    private int playPauseButtonRowIndex = 0;
    private int stopButtonColumnIndex = 1;
    private int stopButtonRowIndex = 0;
    private int fileNameLabelColumnIndex = 2;
    private int fileNameLabelRowIndex = 2;
    private int volumeSliderColumnIndex = 3;
    private int volumeSliderRowIndex = 1;
    private int muteButtonColumnIndex = 4;
    private int muteButtonRowIndex = 0;

    // Parent
    private double ControlBarHgap = 5.0;
    private int paneColumnIndex = 0;
    private int paneRowIndex = 1;
    
    // Progress Pane
    private int progressLabelColumnIndex = 1;
    private int progressLabelRowIndex = 0;
    private int ProgressSliderColumnIndex = 0;
    private int ProgressSliderRowIndex = 0;



    /**
     * Both spacing and width start at 0 until setIconSpacing and setWidth run, and setUpFraming
     * reads them on each run.
     */
    private int spacing;

    private int width;

    /**
     * Order matters: the icons come first because the button setups use them, and setOnReadyValues
     * and setUpFraming need the progress slider, labels and buttons already built.
     */
    public BCMediaControls(BCMediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;

        setupIcons();

        setupPlayPauseButton();
        setupStopButton();
        setupMuteButton();

        setupProgressLabel();
        setupFileNameLabel();
        setupProgressSlider();
        setupVolumeSlider();

        setOnReadyValues();

        setUpFraming();
    }

    /**
     * setOnReady keeps one handler per MediaPlayer, so another setOnReady would replace this one.
     * Once the player is ready, the range becomes the length in milliseconds, for example 65000
     * for a 65 second clip.
     */
    private void setOnReadyValues(){
        mediaPlayer.getMediaPlayer().setOnReady(new Runnable () {
            @Override
            public void run() {
                progressSlider.setMax(mediaPlayer.getDuration().toMillis());
                progressLabel.setText(mediaPlayer.getProgressString());
            }
        });
    }

    /**
     * Paths are absolute on the classpath. A missing resource gives a null stream. Image reads
     * the whole stream but does not close it, so it is closed here.
     */
    private ImageView iconFromResource(String resourcePath) {
        Image image;
        try (InputStream stream = getClass().getResourceAsStream(resourcePath)) {
            image = new Image(stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ImageView(image);
    }

    private void setupIcons(){
        playIcon = iconFromResource("/icons/playIcon.png");
        // Setting both fit sizes while preserveRatio stays at its default of false scales each
        // icon to a 15 by 15 square.
        playIcon.setFitHeight(ICON_SIZE);
        playIcon.setFitWidth(ICON_SIZE);

        pauseIcon = iconFromResource("/icons/pauseIcon.png");
        pauseIcon.setFitHeight(ICON_SIZE);
        pauseIcon.setFitWidth(ICON_SIZE);

        stopIcon = iconFromResource("/icons/stopIcon.png");
        stopIcon.setFitHeight(ICON_SIZE);
        stopIcon.setFitWidth(ICON_SIZE);

        volumeLowIcon = iconFromResource("/icons/volumeLowIcon.png");
        volumeLowIcon.setFitHeight(ICON_SIZE);
        volumeLowIcon.setFitWidth(ICON_SIZE);

        volumeMidIcon = iconFromResource("/icons/volumeMidIcon.png");
        volumeMidIcon.setFitHeight(ICON_SIZE);
        volumeMidIcon.setFitWidth(ICON_SIZE);

        volumeHighIcon = iconFromResource("/icons/volumeHighIcon.png");
        volumeHighIcon.setFitHeight(ICON_SIZE);
        volumeHighIcon.setFitWidth(ICON_SIZE);

        volumeMuteIcon = iconFromResource("/icons/volumeMuteIcon.png");
        volumeMuteIcon.setFitHeight(ICON_SIZE);
        volumeMuteIcon.setFitWidth(ICON_SIZE);
    }
    
    private void setupPlayPauseButton(){
        playPauseButton = new Button();
        playPauseButton.setMinSize(BUTTON_WIDTH,BUTTON_HEIGHT);
        // The button only asks the player to toggle. Its graphic changes when the player's status
        // listener reports: the pause icon while playing and the play icon otherwise.
        playPauseButton.setOnAction(event -> mediaPlayer.togglePlayPause());
        mediaPlayer.addPlayPauseListener(isPlaying -> {
            if (isPlaying){
                playPauseButton.setGraphic(pauseIcon);
            }else{
                playPauseButton.setGraphic(playIcon);
            }
        });
    }
    
    private void setupStopButton(){
        stopButton = new Button();
        stopButton.setOnAction(event -> {
            mediaPlayer.stop();
            progressSlider.setValue(mediaPlayer.getPlaybackTime().toMillis());
        });
        stopButton.setMinSize(BUTTON_WIDTH,BUTTON_HEIGHT);
        stopButton.setGraphic(stopIcon);
    }

    private void setupMuteButton() {
        muteButton = new Button();
        muteButton.setMinSize(BUTTON_WIDTH,BUTTON_HEIGHT);
        muteButton.setOnAction(event -> mediaPlayer.toggleMute());
        // When not muted, the icon follows the volume: below 33 is low, below 66 is mid, and
        // anything else is high, so 50 shows mid and 66 shows high. Muted, or a volume of 0, shows
        // the mute icon.
        BiConsumer<Integer, Boolean> volumeIconListener = (volume, isMuted) -> {
			if (isMuted == false && volume != 0) {
				if (volume < 33) {
					muteButton.setGraphic(volumeLowIcon);
				} else if (volume < 66) {
					muteButton.setGraphic(volumeMidIcon);
				} else {
					muteButton.setGraphic(volumeHighIcon);
				}
			} else {
				muteButton.setGraphic(volumeMuteIcon);
			}
		};
        mediaPlayer.addVolumeListener(volumeIconListener);
        // The player's defaults notify no listener, so the starting icon is set from them here.
        volumeIconListener.accept(mediaPlayer.getVolumePercentage(), mediaPlayer.isMuted());
	}

    private void setupFileNameLabel(){
        fileNameLabel = new Label("");
        // Media.getSource gives a URI string, and File.getName keeps the text after its last
        // separator, so a source ending in /testFiles/clock.mp4 shows clock.mp4.
        File file = new File(mediaPlayer.getMediaPlayer().getMedia().getSource());
        fileNameLabel.setText(file.getName());
    }

    private void setupVolumeSlider(){
        // The slider spans 0 to 100 and starts at the player's current percentage, which is 50
        // after the player's defaults.
        volumeSlider = new Slider(volumeSliderMin,volumeSliderMax,mediaPlayer.getVolumePercentage());
        volumeSlider.setMinWidth(VOLUME_SLIDER_WIDTH);
        volumeSlider.setMaxWidth(VOLUME_SLIDER_WIDTH);
        // Reapplies the current volume through setVolumePercentage, which also clears mute.
        mediaPlayer.setVolumePercentage(mediaPlayer.getVolumePercentage());
        // Mouse drags and clicks push the value to the player. The int cast truncates, so 49.8
        // becomes 49.
        volumeSlider.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
            mediaPlayer.setVolumePercentage((int) volumeSlider.getValue());
        });
        volumeSlider.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            mediaPlayer.setVolumePercentage((int) volumeSlider.getValue());
        });
    }

    private void setupProgressSlider(){
        progressSlider = new Slider(progressSliderMin, progressSliderMax, progressSliderValue);
        progressSlider.setMinWidth(PROGRESS_SLIDER_WIDTH);
        // Each reported time also resets the range, because getDuration gives 0 until the media
        // length is known.
        mediaPlayer.addPlaybackListener(time -> {
            progressSlider.setMax(mediaPlayer.getDuration().toMillis());
            progressSlider.setValue(time.toMillis());
        });
        progressSlider.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
            updateProgressFromSlider();
        });
        // Pressing seeks and holds the player paused during the scrub. Release seeks to the final
        // value and resumes playback only if the player was playing before the press.
        progressSlider.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            updateProgressFromSlider();
            mediaPlayer.hold();
        });
        progressSlider.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
            updateProgressFromSlider();
            mediaPlayer.release();
        });
    }

    private void updateProgressFromSlider(){
        // The slider works in milliseconds, so 12345.6 seeks to 12345 ms. The label is refreshed
        // at once rather than waiting for the player to report the new time.
        int millis = (int) progressSlider.getValue();
        mediaPlayer.setPlaybackTime(Duration.ofMillis(millis));
        progressLabel.setText(mediaPlayer.getProgressString());
    }

    private void setupProgressLabel(){
        progressLabel = new Label("");
        mediaPlayer.addPlaybackListener(time -> {
            progressLabel.setText(mediaPlayer.getProgressString());
        });
    }

    private void setUpFraming(){
        // Clearing first lets each rerun from setWidth or setIconSpacing rebuild the layout
        // instead of adding the boxes a second time.
        getChildren().clear();
        HBox ProgressBox = new HBox(progressSlider,progressLabel);
        ProgressBox.setSpacing(spacing);
        // The progress slider leaves 75 px for the label: a width of 300 gives 225.
        progressSlider.setMaxWidth(this.width - (PROGRESS_SLIDER_WIDTH - 25));
        progressSlider.setMinWidth(this.width - (PROGRESS_SLIDER_WIDTH - 25));
        HBox IconBox = new HBox(playPauseButton,stopButton,muteButton,volumeSlider);
        IconBox.setSpacing(spacing);
        IconBox.setAlignment(Pos.CENTER);
        // The volume slider takes what the three buttons and five gaps leave: width 300 with
        // spacing 5 gives 300 - (90 + 25) = 185, or 210 while spacing is still 0.
        volumeSlider.setMinWidth(this.width - ((BUTTON_WIDTH*3)+(5*spacing)));
        volumeSlider.setMaxWidth(this.width - ((BUTTON_WIDTH*3)+(5*spacing)));
        getChildren().addAll(ProgressBox,IconBox,fileNameLabel);
        this.setSpacing(spacing);
        this.setAlignment(Pos.CENTER);
        
    }

    public void setIconSpacing(int spacing){
        this.spacing = spacing;
        setUpFraming();
    }

    /**
     * Pins the bar to exactly this width and rebuilds, so both slider widths are recomputed from
     * it.
     */
    public void setWidth(int width){
        this.width = width;
        setMaxWidth(width);
        setMinWidth(width);
        setUpFraming();
    }

}
