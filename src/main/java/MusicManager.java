/*
 * Keeps a single looping MIDI player for background music and a persisted on/off switch. The
 * switch is loaded from the first record of the "audio" record store when the class loads and is
 * written back whenever it changes; failures in the store are only printed. playMusic does nothing
 * while music is off or no resource path has been set.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MusicManager
{
	
	private static Player player;
	private static String resourcePath;
	// when true the background music is kept stopped
	private static boolean musicOff;
	
	static
	{
		RecordStore recordStore = null;
		DataInputStream dataInput = null;
		try
		{
			// Opening with true creates the store when it does not exist, so an empty store leaves
			// musicOff false.
			recordStore = RecordStore.openRecordStore("audio", true);
			if (recordStore.getNumRecords() > 0)
			{
				dataInput = Utils.openDataStream(recordStore.getRecord(1));
				musicOff = dataInput.readBoolean();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (dataInput != null)
			{
				try
				{
					dataInput.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (recordStore != null)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void setMusicOff(boolean off)
	{
		musicOff = off;
		if (off)
		{
			stopMusic();
		}
		else
		{
			playMusic();
		}
		RecordStore recordStore = null;
		ByteArrayOutputStream byteOut = null;
		try
		{
			recordStore = RecordStore.openRecordStore("audio", true);
			byteOut = new ByteArrayOutputStream();
			new DataOutputStream(byteOut).writeBoolean(off);
			byte[] data = byteOut.toByteArray();
			// Record IDs start at 1, so the first write adds the record that later writes
			// overwrite.
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(data, 0, data.length);
			}
			else
			{
				recordStore.setRecord(1, data, 0, data.length);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (byteOut != null)
			{
				try
				{
					byteOut.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (recordStore != null)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public static boolean isMusicOff()
	{
		return musicOff;
	}
	
	public static void setResourcePath(String path)
	{
		resourcePath = path;
	}
	
	public static void playMusic()
	{
		if (!musicOff)
		{
			// Any current player is released first so only one track plays at a time.
			stopMusic();
			if (resourcePath != null)
			{
				try
				{
					player = Manager.createPlayer(resourcePath.getClass().getResourceAsStream(resourcePath), "audio/midi");
					// A loop count of -1 repeats the track indefinitely.
					player.setLoopCount(-1);
					player.start();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void stopMusic()
	{
		if (player != null)
		{
			try
			{
				player.stop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// close runs even when stop throws, so the player is always released and cleared.
			player.close();
			player = null;
		}
	}
	
}
