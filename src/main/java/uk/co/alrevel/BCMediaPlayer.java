/*
 * Wraps a JavaFX MediaPlayer in a MediaView and exposes it in java.time.Duration, whole
 * milliseconds and a 0 to 100 volume. Property listeners on the player's time, status, volume and
 * mute fan out to three listener lists, each called in the order its entries were added. hold and
 * release pause around a scrub and restore the earlier play state, and while held, status changes
 * report that earlier state. The constructor loads the media and applies defaults before attaching
 * these listeners, so the defaults notify nobody.
 */
package uk.co.alrevel;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

public class BCMediaPlayer extends MediaView {

    /**
     * Set by hold and read by release and the status listener, so play/pause listeners keep seeing
     * the pre-hold state while hold's pause is in effect.
     */
    private boolean wasPlayingBeforeHold;
    private boolean isOnHold = false;

    private List<Consumer<Duration>> playbackListeners = new ArrayList<>();
    private List<Consumer<Boolean>> playPauseListeners = new ArrayList<>();
    private List<BiConsumer<Integer, Boolean>> volumeListeners = new ArrayList<>();

    // Constants
    private final int STARTING_VOLUME = 50;
    private final boolean STARTING_LOOPING = false;
    private final boolean STARTING_MUTED = false;
    private final double STARTING_PLAYBACKRATE = 1.0;
    private final Duration STARTING_TIME = Duration.ofSeconds(0);

    public BCMediaPlayer(String mediaFilePath) {
        load(mediaFilePath);
        setDefaults();

        getMediaPlayer().setOnEndOfMedia(new Runnable() {
            @Override
            public void run() {
                // Only an INDEFINITE cycle count counts as looping. Otherwise the player seeks to
                // the end and pauses, so the progress stays full. The pause can stop the time
                // updates before the seek is reported, so the listeners are told of the end here.
                if (isLooping() == false) {
                    setPlaybackTime(getDuration());
                    pause();
                    notifyPlaybackListeners(getDuration());
                }
            }
        });

        // Passes the time truncated to whole milliseconds, not the raw new value.
        getMediaPlayer().currentTimeProperty().addListener((obs, oldVal, newVal) -> {
            notifyPlaybackListeners(getPlaybackTime());
        });

        getMediaPlayer().statusProperty().addListener((obs, oldVal, newVal) -> {
            boolean isPlaying = isPlaying();
            if (isOnHold) {
                isPlaying = wasPlayingBeforeHold;
            }
            notifyPlayPauseListeners(isPlaying);
        });

        // Volume and mute changes both send the full pair, so a listener never has to ask for the
        // other half.
        getMediaPlayer().volumeProperty().addListener((obs, oldVal, newVal) -> {
            notifyVolumeListeners(getVolumePercentage(), isMuted());
        });

        getMediaPlayer().muteProperty().addListener((obs, oldVal, newVal) -> {
            notifyVolumeListeners(getVolumePercentage(), isMuted());
        });

    }

    public void addPlaybackListener(Consumer<Duration> listener) {
        playbackListeners.add(listener);
    }

    public void addPlayPauseListener(Consumer<Boolean> listener) {
        playPauseListeners.add(listener);
    }

    public void addVolumeListener(BiConsumer<Integer, Boolean> listener) {
        volumeListeners.add(listener);
    }

    private void notifyPlaybackListeners(Duration currentTime) {
        for (Consumer<Duration> listener : playbackListeners) {
            listener.accept(currentTime);
        }
    }

    private void notifyPlayPauseListeners(Boolean isPlaying) {
        for (Consumer<Boolean> listener : playPauseListeners) {
            listener.accept(isPlaying);
        }
    }

    private void notifyVolumeListeners(int volume, Boolean isMuted) {
        for (BiConsumer<Integer, Boolean> listener : volumeListeners) {
            listener.accept(volume, isMuted);
        }
    }

    /**
     * Any exception while building the Media falls back to a file under src/main/resources,
     * resolved against the working directory, and a failure there propagates. Each call makes a
     * new MediaPlayer, and the constructor's property listeners stay on the player present at
     * construction.
     */
    public void load(String mediaFilePath) {
        Media media;
        try {
            File mediaFile = new File(mediaFilePath);
            media = new Media(mediaFile.toURI().toString());
        } catch (Exception e) {
            System.out.println("Error loading file path.");
            File mediaFile = new File("src/main/resources/videos/mediaNotFound.mp4");
            media = new Media(mediaFile.toURI().toString());
        }
        MediaPlayer mediaPlayer = new MediaPlayer(media);
        setMediaPlayer(mediaPlayer);
    }

    private void setDefaults() {
        // Media.getWidth is 0 until the media's size is known, and a fit width of 0 leaves the
        // view at the video's own width.
        this.setWidth(getMediaPlayer().getMedia().getWidth());
        this.setVolumePercentage(STARTING_VOLUME);
        this.setLoop(STARTING_LOOPING);
        this.setMute(STARTING_MUTED);
        this.setPlaybackRate(STARTING_PLAYBACKRATE);
        this.setPlaybackTime(STARTING_TIME);
    }

    public void setWidth(int width) {
        this.setFitWidth(width);
    }

    public void setMediaPosition(Double x, Double y) {
        this.setX(x);
        this.setY(y);
    }

    public Duration getDuration() {
        // Before the player is ready the length is unknown, which is NaN in milliseconds, and the
        // int cast turns that into 0. Otherwise fractions are dropped, so 12345.9 gives 12345.
        int millis = (int) getMediaPlayer().getMedia().getDuration().toMillis();
        return Duration.ofMillis(millis);
    }

    /**
     * Truncates to whole milliseconds before seeking.
     */
    public void setPlaybackTime(Duration time) {
        int millis = (int) time.toMillis();
        getMediaPlayer().seek(javafx.util.Duration.millis(millis));
    }

    /**
     * Unlike getPlaybackTime, keeps the fractional milliseconds.
     */
    public Double getCurrentMillis() {
        return getMediaPlayer().getCurrentTime().toMillis();
    }

    public Duration getPlaybackTime() {
        int millis = (int) getMediaPlayer().getCurrentTime().toMillis();
        return Duration.ofMillis(millis);
    }

    /**
     * Seeks to the start and then plays, whereas play resumes from the current time.
     */
    public void start() {
        setPlaybackTime(STARTING_TIME);
        play();
    }

    public void play() {
        getMediaPlayer().play();
    }

    public void pause() {
        getMediaPlayer().pause();
    }

    public void togglePlayPause() {
        // Any status other than PLAYING, such as READY, PAUSED or STOPPED, leads to play.
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    public void stop() {
        getMediaPlayer().stop();
        // Seeks back to 0 after stopping so that the reported time returns to the start.
        setPlaybackTime(STARTING_TIME);
    }

    public boolean isPlaying() {
        if (getMediaPlayer().getStatus() == MediaPlayer.Status.PLAYING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records the play state before pausing, since pausing changes it.
     */
    public void hold() {
        isOnHold = true;
        wasPlayingBeforeHold = isPlaying();
        pause();
    }

    public void release() {
        isOnHold = false;
        if (wasPlayingBeforeHold == true) {
            play();
        }
    }

    public String getProgressString() {
        Duration mediaDuration = getDuration();
        Duration currentTime = getPlaybackTime();

        boolean overAnHour = false;
        // Hours appear in both halves only when the media is at least an hour long. For example,
        // 65 s of 4 min 30 s gives 01:05 / 04:30, while 3 min 7 s of 1 h 2 min 5 s gives 00:03:07
        // / 01:02:05.
        if (mediaDuration.toHours() > 0) {
            overAnHour = true;
        }

        String progressString = formatDuration(currentTime, overAnHour);
        progressString = progressString + " / ";
        progressString = progressString + formatDuration(mediaDuration, overAnHour);
        return progressString;
    }

    private String formatDuration(Duration duration, Boolean IncludeHours) {
        String returnString = "";
        // toHoursPart counts hours within a day, 0 to 23, so whole days are not shown. Each part
        // is padded to two digits.
        int hours = duration.toHoursPart();
        int minutes = duration.toMinutesPart();
        int seconds = duration.toSecondsPart();

        String hoursString;
        String minutesString;
        String secondsString;

        if (hours < 10) {
            hoursString = "0" + hours;
        } else {
            hoursString = "" + hours;
        }

        if (minutes < 10) {
            minutesString = "0" + minutes;
        } else {
            minutesString = "" + minutes;
        }

        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        if (IncludeHours == true) {
            returnString = hoursString + ":" + minutesString + ":" + secondsString;
        } else {
            returnString = minutesString + ":" + secondsString;
        }

        return returnString;
    }

    public boolean isMuted() {
        return getMediaPlayer().isMute();
    }

    public void setMute(boolean mute) {
        getMediaPlayer().setMute(mute);
    }

    public void toggleMute() {
        if (isMuted()) {
            setMute(false);
        } else {
            setMute(true);
        }
    }

    public int getVolumePercentage() {
        // The player's volume runs from 0.0 to 1.0, and the cast truncates, so 0.567 gives 56.
        return (int) (getMediaPlayer().getVolume() * 100);
    }

    public void setVolumePercentage(int volume) {
        // Unmuting happens even when the value is out of range. Only 0 to 100 changes the volume,
        // with 75 giving 0.75.
        setMute(false);
        if (volume >= 0 && volume <= 100) {
            double volumeDecimal = volume / 100.0;
            getMediaPlayer().setVolume(volumeDecimal);
        }
    }

    public boolean isLooping() {
        // Only INDEFINITE counts as looping, and setLoop(false) sets a single cycle.
        if (getMediaPlayer().getCycleCount() == MediaPlayer.INDEFINITE) {
            return true;
        }
        return false;
    }

    public void setLoop(boolean isLooping) {
        if (isLooping == true) {
            getMediaPlayer().setCycleCount(MediaPlayer.INDEFINITE);
        } else {
            getMediaPlayer().setCycleCount(1);
        }
    }

    public double getPlaybackRate() {
        return getMediaPlayer().getRate();
    }

    public void setPlaybackRate(Double playbackRate) {
        getMediaPlayer().setRate(playbackRate);
    }

}
