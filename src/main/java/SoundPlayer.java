/*
 * Plays short sounds from a background thread. allocate sizes the slot arrays, and loadTrack fills
 * slots in call order, trying midi, then wav, then amr. play only records the requested index. run
 * polls that request every 100 ms, stops and deallocates every prefetched or started player, and
 * then starts the requested one from the beginning.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer extends Sound
    implements Runnable
{

    /**
     * The thread starts at once and only sleeps until play sets currentTrack. allocate must run
     * before loadTrack, play or stopAll, since the arrays are null until then.
     */
    SoundPlayer()
    {
        supported = true;
        currentTrack = -1;
        Thread sndPlr = new Thread(this);
        trackCount = 0;
        sndPlr.start();
    }

    final void allocate(int maxSounds)
    {
        players = new Player[maxSounds];
        volumeControls = new VolumeControl[maxSounds];
    }

    protected final void loadTrack(String name)
    {
        // A track's index is the order of its loadTrack call; calls past the allocated size are
        // ignored.
        if(trackCount < players.length)
        {
            // Prefer midi, then wav, then amr; a slot whose loads all fail
            // is still counted.
            if(!tryLoad(name + ".mid", "audio/midi"))
                if(!tryLoad(name + ".wav", "audio/x-wav"))
                    tryLoad(name + ".amr", "audio/amr");
            trackCount++;
        }
    }

    private boolean tryLoad(String resourceName, String mime)
    {
        try
        {
            InputStream is = getClass().getResourceAsStream(resourceName);
            // Writes into the next free slot, trackCount. A failed realize is ignored, and the
            // volume control may be null, which setVolume checks.
            players[trackCount] = Manager.createPlayer(is, mime);
            if(players[trackCount] != null)
            {
                try { players[trackCount].realize(); } catch(Exception e2) { }
                volumeControls[trackCount] = (VolumeControl)players[trackCount].getControl("VolumeControl");
                return true;
            }
        }
        catch(Exception e)
        {
        }
        return false;
    }

    final void setVolume(int volume)
    {
        // The same level goes to every loaded player's VolumeControl, whose scale runs 0 to 100.
        for(int i = 0; i < trackCount; i++)
            if(players[i] != null && volumeControls[i] != null)
                volumeControls[i].setLevel(volume);

    }

    final void play(int audio_index)
    {
        // No queue: a second call before the thread takes the first replaces it. The request is
        // dropped while soundOn is false or the slot is empty.
        if(soundOn && audio_index < trackCount && players[audio_index] != null)
            currentTrack = audio_index;
    }

    final void stopAll()
    {
        for(int i = 0; i < players.length; i++)
            try
            {
                if(players[i] != null)
                    players[i].stop();
            }
            catch(Exception e) { }

    }

    public final void run()
    {
        do
        {
            int track = currentTrack;
            if(track > -1)
            {
                // The request is taken before the track starts, whether or not that succeeds, so
                // a newer one made meanwhile is kept for the next pass.
                currentTrack = -1;
                // Every player that is prefetched or started is stopped and released, so only one
                // track sounds at a time.
                for(int i = 0; i < trackCount; i++)
                    if(players[i] != null && players[i].getState() >= Player.PREFETCHED)
                    {
                        try
                        {
                            players[i].stop();
                        }
                        catch(Exception e) { }
                        try
                        {
                            players[i].deallocate();
                        }
                        catch(Exception e) { }
                    }

                try
                {
                    players[track].realize();
                }
                catch(Exception e) { }
                try
                {
                    players[track].prefetch();
                }
                catch(Exception e) { }
                try
                {
                    players[track].setMediaTime(0L);
                }
                catch(Exception e) { }
                try
                {
                    players[track].start();
                }
                catch(Exception e) { }
                try
                {
                    // A short sleep so the loop yields before it checks for the next request.
                    Thread.sleep(1L);
                }
                catch(InterruptedException ie) { }
            } else
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(InterruptedException ie) { }
            }
        } while(true);
    }

    Player players[];
    int currentTrack;
    VolumeControl volumeControls[];
}
