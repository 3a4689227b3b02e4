/*
 * Plays one song at a time through a single shared MIDP Player, tracking the selected song id,
 * whether it loops and whether sound is enabled. PlaySong picks the song through PrepareSong, then
 * stops and restarts playback, while Stop, Disable and Enable stop, close or restart the player.
 * The player is opened from resource data only while sound is enabled, so Enable can start a
 * looping song that was chosen while sound was off. Media errors are swallowed, and s_player stays
 * null when opening fails.
 */
package kernel;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class KSound
{
    /**
     * A value of -1 means no song is selected, and OpenPlayer skips any negative id.
     */
    private static short s_song = -1;

    private static boolean s_loop;

    public static boolean s_enabled;

    private static Player s_player;

    public static void PlaySong(short songId, boolean loop)
    {
        if (s_song != songId)
        {
            PrepareSong(songId);

            if (s_enabled)
                StopPlayer();

            // This must follow PrepareSong, because that call resets s_loop to false.
            s_loop = loop;

            if (s_enabled)
                StartPlayer();
        }
        else if (!loop) {
            s_loop = loop;

            if (s_enabled)
                StartPlayer();
        }
    }

    public static void Stop()
    {
        // A looping song's player is closed, while a one-shot player is only stopped.
        if (s_loop)
        {
            if (s_enabled) {
                StopPlayer();
                ClosePlayer();
            }
        }
        else if (s_enabled)
            StopPlayer();

        s_loop = false;
        s_song = -1;
    }

    public static void Disable()
    {
        if (s_enabled)
        {
            StopPlayer();
            ClosePlayer();

            s_enabled = false;
        }
    }

    public static boolean Enable()
    {
        if (!s_enabled)
        {
            s_enabled = true;

            // Only a looping song resumes when sound is turned back on; a one-shot sound is not
            // replayed.
            if (s_loop) {
                s_enabled = StartPlayer();
            }
        }

        return s_enabled;
    }

    private static String IdentifyContent(KFileBuffer buffer)
    {
        /* Returns the MIME type of the data stored in the buffer. */

        int pos = buffer.Tell();
        buffer.Seek(0x00);
        // A file beginning with bytes 0x4D 0x54 reads little-endian as 0x544D. The saved position
        // is restored so the caller's read position is unchanged.
        final short magic = buffer.readShortLE();
        buffer.Seek(pos);

        if (magic == 0x0000)
            return "";
        if (magic == 0x544D)
            return "audio/midi";

        return "";
    }

    private static void PrepareSong(short songId)
    {
        /* Prepares a given song for playing. */

        if (s_song != songId)
        {
            if (s_enabled)
                ClosePlayer();

            s_song = songId;

            if (s_enabled)
                OpenPlayer();
        }

        s_loop = false;
    }

    private static void OpenPlayer() {
        ClosePlayer();
        if (s_song < 0)
            return;

        try {
            final KRes res = KResource.load(s_song, 125);
            KFileBuffer buffer;
            String contentType = IdentifyContent(buffer = (KFileBuffer) res.ro_ref);
            // Unrecognised data leaves s_player null, so StartPlayer then plays nothing.
            if (contentType.equals("")) return;

            s_player = Manager.createPlayer(buffer.getInputStream(), contentType);
            KResource.releaseRes(res.ro_hHandle);

            s_player.realize();
            s_player.prefetch();

        } catch (Exception e) {
            s_player = null;
            return;
        }
    }

    private static void ClosePlayer() {
        if (s_player == null)
            return;

        // Each call has its own try block, so one failure does not skip the later cleanup steps.
        try {
            s_player.stop();
        } catch (Exception e) {
        }
        try {
            s_player.deallocate();
        } catch (Exception e) {
        }
        try {
            s_player.close();
        } catch (Exception e) {
        }

        s_player = null;
        System.gc();
    }

    private static boolean StartPlayer() {
        if (s_player == null)
            OpenPlayer();
        // This returns true even when no player could be opened.
        if (s_player == null)
            return true;

        try {
            s_player.prefetch();
        } catch (Exception e) {
        }
        try {
            // Rewinding makes every start play from the beginning, and a loop count of -1 repeats
            // without end.
            s_player.setMediaTime(0);
        } catch (Exception e) {
        }
        try {
            s_player.setLoopCount(s_loop ? -1 : 1);
        } catch (Exception e) {
        }
        try {
            s_player.start();
        } catch (Exception e) {
        }

        return true;
    }

    private static void StopPlayer() {
        if (s_player == null)
            return;

        try {
            s_player.stop();
        } catch (Exception e) {
        }
    }
}
