/*
 * Opens the app in Robolectric and walks one screen as a user would, printing what it shows after
 * each step. First, every WAV file in stubs/music is read so that the MediaPlayer and metadata
 * shadows know its duration and bitrate under its stub server URL. The steps then run in order:
 * tap the first track, tap the last row, open and dismiss the info dialog, tap Download on the
 * second row, and draw the window into a PNG. The status text is cleared before each step that
 * waits on it.
 */
package com.garsatro.music.GusttavoLima;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start command (see README): opens the first launcher entry, or the one whose activity is named
 * by -Dscreen=<simple name>, as a user does, with the music stub server running, taps through it
 * and prints what the screen shows. Not part of the test run.
 * The host's part: the media shadows are told what the stub files hold.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    /**
     * Every stub URL is this base followed by a file name from stubs/music.
     */
    static final String SERVER = "http://127.0.0.1:8000/";

    @Test
    public void start() throws Exception
    {
        AppHost host = new AppHost();
        // The path is relative to the working directory; without stubs/music there, listFiles
        // returns null and the loop throws.
        File[] stubs = new File("stubs/music").listFiles();
        for (File stub : stubs) {
            if (stub.getName().endsWith(".wav")) {
                tellShadows(SERVER + stub.getName(), stub);
            }
        }
        // This is only a probe: any failure is printed and the walk goes on, with the shadows
        // still describing the stub files.
        try {
            ((HttpURLConnection) new URL(SERVER).openConnection()).getResponseCode();
        } catch (Exception e) {
            System.out.println("The music stub server is not running (see README): " + e);
        }

        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            // The screen property holds a simple name, so it is prefixed with the package before
            // comparing; when no entry matches, the default launch intent stays.
            if (entry.activityInfo.name.equals(host.app.getPackageName() + "." + System.getProperty("screen"))) {
                launch = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            }
        }
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, launch).setup().get();
        host.run();
        host.run();
        show(host, "Opened " + type.getSimpleName(), screen);

        RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.tracks);
        TextView status = (TextView) screen.findViewById(R.id.status);
        tracks.getChildAt(0).performClick();
        host.run();
        show(host, "Tapped the first track", screen);

        // The last row on screen is taken as the playlist link.
        int link = tracks.getChildCount() - 1;
        // Cleared so that the wait below ends only on text set by this tap, not on the message
        // left by the previous step.
        status.setText("");
        tracks.getChildAt(link).performClick();
        host.runUntil(() -> status.getText().length() > 0);
        show(host, "Tapped the playlist link", screen);

        tracks.getChildAt(0).findViewById(R.id.info).performClick();
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("== Track info dialog\n" + shadowOf(info).getMessage());
        info.dismiss();

        status.setText("");
        tracks.getChildAt(1).findViewById(R.id.download).performClick();
        host.runUntil(() -> status.getText().length() > 0);
        show(host, "Tapped Download on the second track", screen);

        // Drawing needs the NATIVE graphics mode set on the class. Any failure here, such as
        // createBitmap throwing on a zero-sized window, is printed instead of ending the run.
        View root = screen.getWindow().getDecorView();
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/screen.png");
        } catch (Throwable e) {
            System.out.println("No PNG: " + e);
        }
    }

    /**
     * Tell the player and the metadata reader what a stub WAV file holds: its length and bitrate.
     */
    private static void tellShadows(String url, File wav) throws Exception
    {
        try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
            // In a canonical 44-byte WAV header, the byte rate sits at offset 28 as a
            // little-endian int, hence reverseBytes after Java's big-endian readInt.
            file.seek(28);
            int byteRate = Integer.reverseBytes(file.readInt());
            // Audio bytes times 1000 over bytes per second gives milliseconds, computed in long
            // because wav.length() is long. For example, 44 + 88200 bytes at a byte rate of 176400
            // gives 500; a byte rate of 0 throws ArithmeticException.
            int duration = (int) ((wav.length() - 44) * 1000 / byteRate);
            // Both shadows are keyed by data source, and the retriever's entries use an empty
            // header map.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
            DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
            // Bitrate is reported in bits per second, which is eight times the byte rate.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(byteRate * 8));
        }
    }

    /**
     * Print the texts the screen shows, a line for each view that holds some.
     */
    private static void show(AppHost host, String step, Activity screen)
    {
        System.out.println("== " + step + ": " + screen.getTitle());
        print(screen.getWindow().getDecorView());
        AudioService audio = host.started(AudioService.class);
        if (audio.player != null) {
            System.out.println("  (AudioService's player: " + shadowOf(audio.player).getState() + ")");
        }
    }

    private static void print(View view)
    {
        // A RecyclerView row or a lone TextView becomes one line holding all its texts; any other
        // group is searched further down.
        if ((view.getParent() instanceof RecyclerView) || (view instanceof TextView)) {
            StringBuilder line = new StringBuilder();
            texts(view, line);
            if (line.length() > 0) {
                // substring(3) drops the leading " | ": a row with texts A and B builds " | A | B"
                // and prints A | B.
                System.out.println("  " + line.substring(3));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void texts(View view, StringBuilder line)
    {
        // Empty texts are skipped, as are views hidden by themselves or by an ancestor.
        if ((view instanceof TextView) && (((TextView) view).getText().length() > 0) && view.isShown()) {
            line.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }
}
