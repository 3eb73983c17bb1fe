/*
 * Runs App end to end inside the real JavaFX toolkit and checks what a user would see and hear.
 * The toolkit starts once per class. Each test builds a fresh Stage through App.start, reaches the
 * player and controls by their child positions in the scene graph, and waits for the media to be
 * READY before its body runs. All UI work goes through onFx, which queues the action on the JavaFX
 * thread and blocks the test thread for its result. Media changes that happen asynchronously are
 * awaited through await, which listens to a property instead of polling.
 */
package uk.co.alrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaPlayer.Status;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Starts App on a new Stage for each test and drives the controls it joins, as a user would.
 */
class AppTest {

    /**
     * Created and closed on the FX thread for each test, so no test inherits another's window.
     */
    private Stage stage;
    private BCMediaPlayer player;
    /**
     * The JavaFX MediaPlayer under the app's player; tests wait on its status and currentTime
     * properties, and it is disposed after each test.
     */
    private MediaPlayer media;
    private BCMediaControls controls;
    private Slider progressSlider;
    private Label progressLabel;
    private Button playPauseButton;
    private Button stopButton;
    private Button muteButton;
    private Slider volumeSlider;
    private Label fileNameLabel;

    @BeforeAll
    static void startToolkit() {
        // Platform.startup may only succeed once per JVM, hence @BeforeAll. Turning off implicit
        // exit keeps the toolkit alive when one test's last stage closes, so the next test can
        // open a new one.
        Platform.startup(() -> {});
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void startApp() throws Exception {
        // Stage must be created on the FX thread, so App.start runs inside onFx.
        stage = onFx(() -> {
            Stage stage = new Stage();
            new App().start(stage);
            return stage;
        });
        // Every lookup depends on exact child order: grid child 0 is the player and child 1 the
        // controls; the controls hold a progress row, a button row and the file-name label, in
        // that order. Reordering the layout breaks every test with a ClassCastException or
        // IndexOutOfBoundsException.
        GridPane grid = (GridPane) stage.getScene().getRoot();
        player = (BCMediaPlayer) grid.getChildren().get(0);
        media = player.getMediaPlayer();
        controls = (BCMediaControls) grid.getChildren().get(1);
        HBox progressRow = (HBox) controls.getChildren().get(0);
        HBox buttonRow = (HBox) controls.getChildren().get(1);
        progressSlider = (Slider) progressRow.getChildren().get(0);
        progressLabel = (Label) progressRow.getChildren().get(1);
        playPauseButton = (Button) buttonRow.getChildren().get(0);
        stopButton = (Button) buttonRow.getChildren().get(1);
        muteButton = (Button) buttonRow.getChildren().get(2);
        volumeSlider = (Slider) buttonRow.getChildren().get(3);
        fileNameLabel = (Label) controls.getChildren().get(2);
        // Duration and file details are only known once READY, so waiting here keeps test bodies
        // from racing the media load.
        await(media.statusProperty(), () -> media.getStatus() == Status.READY);
    }

    @AfterEach
    void closeApp() throws Exception {
        onFx(() -> {
            // Disposing the media releases its native playback before the window closes; both
            // calls stay on the FX thread.
            media.dispose();
            stage.close();
        });
    }

    @Test
    void startShowsClockVideoAndControls() {
        assertEquals(1080, stage.getScene().getWidth());
        assertEquals(720, stage.getScene().getHeight());
        assertTrue(media.getMedia().getSource().endsWith("testFiles/clock.mp4"));
        assertEquals(300, player.getFitWidth());
        assertEquals(300, controls.getWidth());
        assertEquals("clock.mp4", fileNameLabel.getText());
        assertEquals(10, player.getDuration().toSeconds());
    }

    @Test
    void missingMediaLoadsPlaceholder() throws Exception {
        // Standard output is swapped for a buffer so the printed message can be checked; the
        // finally block restores it even if construction throws, so later tests still print to the
        // console.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            BCMediaControls missing = onFx(() -> new BCMediaControls(new BCMediaPlayer("no/such/file.mp4")));
            assertEquals("mediaNotFound.mp4", ((Label) missing.getChildren().get(2)).getText());
        } finally {
            System.setOut(console);
        }
        // trim drops the line separator that println adds.
        assertEquals("Error loading file path.", out.toString().trim());
    }

    @Test
    void playPauseButtonTogglesPlaybackAndIcon() throws Exception {
        onFx(playPauseButton::fire);
        await(media.statusProperty(), () -> media.getStatus() == Status.PLAYING);
        assertEquals(icon("pauseIcon"), onFx(playPauseButton::getGraphic));
        onFx(playPauseButton::fire);
        await(media.statusProperty(), () -> media.getStatus() == Status.PAUSED);
        assertEquals(icon("playIcon"), onFx(playPauseButton::getGraphic));
    }

    @Test
    void stopButtonRewindsTimeAndSlider() throws Exception {
        onFx(playPauseButton::fire);
        // Playing past half a second gives stop a non-zero position to rewind from.
        await(media.currentTimeProperty(), () -> player.getCurrentMillis() > 500);
        onFx(stopButton::fire);
        await(media.statusProperty(), () -> media.getStatus() == Status.STOPPED);
        // currentTime can still be updating after the status reads STOPPED, hence a second wait
        // before reading the slider.
        await(media.currentTimeProperty(), () -> player.getCurrentMillis() == 0);
        assertEquals(0, onFx(progressSlider::getValue));
        assertEquals("00:00 / 00:10", onFx(progressLabel::getText));
    }

    @Test
    void muteButtonTogglesMuteAndIconFollowsVolumeBands() throws Exception {
        onFx(muteButton::fire);
        assertTrue(media.isMute());
        assertEquals(icon("volumeMuteIcon"), muteButton.getGraphic());
        onFx(muteButton::fire);
        assertEquals(false, media.isMute());
        // Volumes and icons pair by index, testing each band edge on both sides: 32 is low and 33
        // mid, 65 mid and 66 high, and 0 is mute.
        int[] volumes = {1, 32, 33, 65, 66, 100, 0};
        String[] icons = {"volumeLowIcon", "volumeLowIcon", "volumeMidIcon", "volumeMidIcon",
            "volumeHighIcon", "volumeHighIcon", "volumeMuteIcon"};
        for (int i = 0; i < volumes.length; i++) {
            int volume = volumes[i];
            // onFx waits for the setter to finish, so the graphic read on the next line already
            // reflects it.
            onFx(() -> player.setVolumePercentage(volume));
            assertEquals(icon(icons[i]), muteButton.getGraphic(), "volume " + volume);
        }
    }

    @Test
    void volumeSliderSetsWholePercentAndUnmutes() throws Exception {
        // Muting first means the slider event itself must unmute.
        onFx(muteButton::fire);
        onFx(() -> {
            // Expecting 0.2 rather than 0.21 shows the slider's 20.7 is cut to a whole 20 percent,
            // not rounded.
            volumeSlider.setValue(20.7);
            Event.fireEvent(volumeSlider, mouse(MouseEvent.MOUSE_CLICKED));
        });
        assertEquals(0.2, media.getVolume(), 1e-9);
        assertEquals(false, media.isMute());
        assertEquals(icon("volumeLowIcon"), muteButton.getGraphic());
        onFx(() -> {
            volumeSlider.setValue(80);
            Event.fireEvent(volumeSlider, mouse(MouseEvent.MOUSE_DRAGGED));
        });
        assertEquals(80, player.getVolumePercentage());
        assertEquals(icon("volumeHighIcon"), muteButton.getGraphic());
    }

    @Test
    void progressSliderHoldsWhilePressedAndResumesOnRelease() throws Exception {
        onFx(playPauseButton::fire);
        await(media.statusProperty(), () -> media.getStatus() == Status.PLAYING);
        // Pressing pauses playback while held, yet the icon stays pauseIcon because playback is to
        // resume on release.
        slide(MouseEvent.MOUSE_PRESSED, 5000);
        await(media.statusProperty(), () -> media.getStatus() == Status.PAUSED);
        assertEquals(icon("pauseIcon"), playPauseButton.getGraphic());
        slide(MouseEvent.MOUSE_DRAGGED, 6000);
        slide(MouseEvent.MOUSE_RELEASED, 7000);
        await(media.statusProperty(), () -> media.getStatus() == Status.PLAYING);
        // At least 7000 because playback resumes from the released position and may already have
        // moved on.
        assertTrue(player.getCurrentMillis() >= 7000);
        assertEquals(icon("pauseIcon"), playPauseButton.getGraphic());
    }

    @Test
    void progressSliderLeavesPausedPlaybackPaused() throws Exception {
        onFx(playPauseButton::fire);
        await(media.statusProperty(), () -> media.getStatus() == Status.PLAYING);
        onFx(playPauseButton::fire);
        await(media.statusProperty(), () -> media.getStatus() == Status.PAUSED);
        // Starting from PAUSED, press and release must still seek to exactly 4000 but must not
        // start playing.
        slide(MouseEvent.MOUSE_PRESSED, 4000);
        slide(MouseEvent.MOUSE_RELEASED, 4000);
        // Nothing is to happen, so give a wrong play() time to show.
        Thread.sleep(1000);
        assertEquals(Status.PAUSED, media.getStatus());
        assertEquals(4000, player.getCurrentMillis());
        assertEquals(icon("playIcon"), playPauseButton.getGraphic());
    }

    @Test
    void progressFollowsPlayback() throws Exception {
        // The slider's range is in milliseconds, so its maximum equals the 10-second duration.
        assertEquals(10000, progressSlider.getMax());
        onFx(playPauseButton::fire);
        await(media.currentTimeProperty(), () -> player.getCurrentMillis() > 1000);
        String label = onFx(progressLabel::getText);
        assertTrue(label.matches("00:0[1-9] / 00:10"), label);
        // A 500 ms tolerance allows for the slider trailing the latest currentTime update.
        assertEquals(player.getPlaybackTime().toMillis(), onFx(progressSlider::getValue), 500);
    }

    @Test
    void progressShowsHoursForHourLongMedia() throws Exception {
        // A separate player on a longer file, not placed on the stage. Over an hour both times
        // switch to hh:mm:ss; for example 3721 seconds shows as 01:02:01.
        BCMediaPlayer hour = onFx(() -> new BCMediaPlayer("src/test/resources/hour.mp4"));
        MediaPlayer hourMedia = hour.getMediaPlayer();
        await(hourMedia.statusProperty(), () -> hourMedia.getStatus() == Status.READY);
        assertEquals("00:00:00 / 01:02:01", onFx(hour::getProgressString));
        // closeApp only disposes the app's own media, so this player is disposed here.
        onFx(hourMedia::dispose);
    }

    @Test
    void endOfMediaPausesAtEndUnlessLooping() throws Exception {
        onFx(() -> {
            // Starting one second before the end reaches it quickly. Without looping, playback
            // should end PAUSED with slider and label at the full duration.
            player.setPlaybackTime(java.time.Duration.ofMillis(9000));
            player.play();
        });
        await(media.statusProperty(), () -> media.getStatus() == Status.PAUSED);
        assertEquals(10000, onFx(progressSlider::getValue));
        assertEquals("00:10 / 00:10", onFx(progressLabel::getText));
        onFx(() -> {
            player.setLoop(true);
            player.setPlaybackTime(java.time.Duration.ofMillis(9000));
            player.play();
        });
        // Passing 9.5 s and then dropping under 2 s shows the wrap to the start while the status
        // stays PLAYING.
        await(media.currentTimeProperty(), () -> player.getCurrentMillis() > 9500);
        await(media.currentTimeProperty(), () -> player.getCurrentMillis() < 2000);
        assertEquals(Status.PLAYING, media.getStatus());
    }

    @Test
    void callerCallsReachPlayerAndListeners() throws Exception {
        // Playing past 1.5 s and pausing lets the test show that start() restarts from the
        // beginning rather than resuming.
        onFx(playPauseButton::fire);
        await(media.currentTimeProperty(), () -> player.getCurrentMillis() > 1500);
        onFx(playPauseButton::fire);
        await(media.statusProperty(), () -> media.getStatus() == Status.PAUSED);
        List<Object> heard = new ArrayList<>();
        onFx(() -> {
            // Listeners join only after the pause, so they hear nothing but the calls made in this
            // block.
            player.addPlayPauseListener(heard::add);
            player.addVolumeListener((volume, muted) -> heard.add(volume + (muted ? " muted" : "")));
            player.start();
            player.setPlaybackRate(2.0);
            player.setLoop(true);
            player.setMute(true);
            player.setVolumePercentage(150);
            player.setVolumePercentage(70);
        });
        await(media.statusProperty(), () -> media.getStatus() == Status.PLAYING);
        assertTrue(player.getCurrentMillis() < 1500);
        assertEquals(2.0, media.getRate());
        assertEquals(MediaPlayer.INDEFINITE, media.getCycleCount());
        assertEquals(0.7, media.getVolume(), 1e-9);
        // The test expects setMute(true) to report 50 muted, 150 to report 50 unmuted, and 70 to
        // report 70. Rate and loop report nothing. The play-pause report true comes last, after
        // the whole block has run.
        assertEquals(List.of("50 muted", "50", "70", true), heard);
    }

    @Test
    void layoutFollowsWidthAndSpacing() {
        // Exact pixel widths, so any change to the controls' width, spacing or neighbouring node
        // sizes changes these expectations.
        assertEquals(225, progressSlider.getWidth());
        assertEquals(185, volumeSlider.getWidth());
    }

    /**
     * Reads the private icon fields by reflection so the graphics are compared with the very nodes
     * the controls assign; renaming a field throws NoSuchFieldException here.
     */
    private Object icon(String name) throws Exception {
        var field = BCMediaControls.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(controls);
    }

    /**
     * Setting the value and firing the event in one FX action means the handler always sees the
     * new value.
     */
    private void slide(EventType<MouseEvent> type, double millis) throws Exception {
        onFx(() -> {
            progressSlider.setValue(millis);
            Event.fireEvent(progressSlider, mouse(type));
        });
    }

    /**
     * Primary button, click count 1, primary button held, all modifier keys up, no pick result,
     * all coordinates 0.
     */
    private static MouseEvent mouse(EventType<MouseEvent> type) {
        return new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
            false, false, false, false, true, false, false, false, false, false, null);
    }

    /**
     * Wraps the Runnable as a Callable returning null, so both overloads share one path.
     */
    private static void onFx(Runnable action) throws Exception {
        onFx(() -> {
            action.run();
            return null;
        });
    }

    private static <T> T onFx(Callable<T> action) throws Exception {
        // The future carries the result or the failure back to the test thread. Catching Throwable
        // makes even assertion errors surface there as an ExecutionException instead of a
        // ten-second timeout. Calling this from the FX thread itself would block that thread until
        // the timeout, so it must be called from the test thread.
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /** Waits on the JavaFX thread until the condition holds, checking it at each change. */
    private static void await(ObservableValue<?> value, BooleanSupplier condition) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        ChangeListener<Object> check = (obs, oldVal, newVal) -> {
            if (condition.getAsBoolean()) {
                done.countDown();
            }
        };
        onFx(() -> {
            value.addListener(check);
            // Checking once right away matters because the condition may already hold and no
            // further change may come; doing it in the same FX action as addListener leaves no gap
            // for a change to slip through.
            check.changed(value, null, null);
        });
        // Fifteen seconds, longer than onFx's ten, since media states can take a while to arrive.
        boolean held = done.await(15, TimeUnit.SECONDS);
        // The listener is removed before asserting, so a failed wait leaves nothing attached to
        // the property.
        onFx(() -> value.removeListener(check));
        assertTrue(held, "not reached; last value " + value.getValue());
    }
}
