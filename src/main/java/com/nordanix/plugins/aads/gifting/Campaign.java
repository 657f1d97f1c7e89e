package com.nordanix.plugins.aads.gifting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.util.Base64;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Campaign
{
	/**
	 * One campaign parsed from the server JSON. A size field holds the expected byte length of its
	 * cached image, where 0 accepts any length.
	 */
	public class Data
	{
		long id;
		String name;
		long endTime;
		String urlSmall;
		String urlLarge;
		int sizeSmall;
		int sizeLarge;
		Bitmap bmpSmall;
		Bitmap bmpLarge;
	}

	public Data[] data = null;
	private Http http = null;				// http connection
	private Activity currEnv = null;		// current environment from android, usually this refers to current activity
	private ArrayList<String> pendingImages = null;


	/**
	 *	Constructor
	 * 
	 * @param _env		Android Environment
	 */
	public Campaign(Activity _env)
	{
		currEnv = _env;
		http = null;
	}


	/**
	 * Get unique name for image file
	 * 
	 * @param url		Image URL
	 * @return			unique name for the file
	 */
	private String FormatFileName(String url)
	{
		String head = "http";
		int pos = url.lastIndexOf('/');
		return (pos != -1) ? (head + url.substring(pos)):url;
	}

	/**
	 * Get unique name for image file, in BASE64 format
	 * 
	 * @param url		Image URL
	 * @return			unique name for the file
	 */
	private String GetImageFileName(String url)
	{
		String s = FormatFileName(url);
		// deleteOldImages decodes these names back to recognise cache files.
		return Base64.encodeToString(s.getBytes(), Base64.NO_PADDING|Base64.NO_WRAP);
	}

	/**
	 * Get application data path
	 * 
	 * @return		Path of App
	 */
	private String GetImagePath()
	{
		return Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + currEnv.getPackageName()
				+ "/files/tmp/";
	}

	/**
	 * Generate data for post request to server
	 * 
	 * @return		Data of post request, in string format	
	 */
	private String PreparePostData()
	{
		JSONObject json = new JSONObject();
		try
		{
			String name;
			Context app = currEnv.getApplicationContext();
			name = app.getPackageName();
			json.put("game", name);
			json.put("ver", app.getPackageManager().getPackageInfo(name, 0).versionCode);
			json.put("build", Gifting.gameBuildType);
			json.put("country", Gifting.deviceCountry);
			json.put("lang", Locale.getDefault().getLanguage());
			json.put("model", Build.MANUFACTURER + " " + Build.MODEL);
			json.put("timestamp", System.currentTimeMillis());
		}
		catch (Exception e)
		{
			Gifting.log.catching(e);
			json = null;
		}
		return (json != null) ? json.toString():null;
	}

	/**
	 *	Parse local cache data for images, if the image file doesnt exist in local cache, add it to pendingImages.
	 * Missing images are then fetched by <b>downloadPendingImages</b>. 
	 *
	 */
	private void UpdateCampaignImages(boolean asyncDownload)
	{
		// An empty or failed query reports failure through message 3 and skips all image work.
		if (data == null || data.length == 0)
		{
			Message mesg = GiftingActivity.uiHandler.obtainMessage(3);
			mesg.obj = "gifting_query_campaign_failed";
			mesg.sendToTarget();
			return;
		}

		// check image in local cache
		ArrayList<String> images = new ArrayList<String>();
		for (int i=0; i<data.length; i++)
		{
			Data d = data[i];
			if (!Strings.isNullOrEmpty(d.urlSmall) && d.bmpSmall == null)
			{
				String name = imageExists(d.urlSmall, d.sizeSmall);
				if (name != null)
				{
					d.bmpSmall = BitmapFactory.decodeFile(name);
				}
				else
				{
					images.add(d.urlSmall);
				}
			}
		}
		for (int i=0; i<data.length; i++)
		{
			Data d = data[i];
			if (!Strings.isNullOrEmpty(d.urlLarge) && d.bmpLarge == null)
			{
				String name = imageExists(d.urlLarge, d.sizeLarge);
				if (name != null)
				{
					d.bmpLarge = BitmapFactory.decodeFile(name);
				}
				else
				{
					images.add(d.urlLarge);
				}
			}
		}
		// The false passed from downloadPendingImages stops recursion. Such a call only re-reads
		// the cache and sends message 4, once per processed image.
		if (images.size() > 0 && asyncDownload)
		{
			pendingImages = images;
			downloadPendingImages();
		}
		else
		{
			GiftingActivity.uiHandler.obtainMessage(4).sendToTarget();
		}
	}

	/**
	 * delete old image files
	 *
	 */
	private void deleteOldImages()
	{
		if (data == null || data.length == 0)
		{
			return;
		}

		File path = new File(GetImagePath());
		File[] files = path.listFiles();
		if (files != null)
		{
			for (int i=0; i<files.length; i++)
			{
				String name = "";
				try
				{
					name = new String(Base64.decode(files[i].getName(), Base64.DEFAULT));
				}
				catch (Exception e){}

				// Names that do not decode give "" and are skipped, like any name not starting
				// with "http/".
				if (name.indexOf("http/") != 0)
				{
					continue;
				}

				int d = 0;
				for (; d<data.length; d++)
				{
					Data dd = data[d];
					if (name.equals(FormatFileName(dd.urlSmall)) || name.equals(FormatFileName(dd.urlLarge)))
					{
						break;
					}
				}
				// The search ran past the end, so the file matches no current campaign image and
				// is removed.
				if (d >= data.length)
				{
					try
					{
						Gifting.log.debug("file size is incorrect: " + name);
						files[i].delete();
					}
					catch (Exception e)
					{
						Gifting.log.catching(e);
					}
				}
			}
		}
	}

	/**
	 * download images from server
	 *
	 */
	private void downloadPendingImages()
	{
		// The head is removed whether or not its download succeeded, so a failing URL is not
		// retried and the loop always ends. Each pass rescans the whole cache.
		while (pendingImages.size() > 0)
		{
			String url = pendingImages.get(0);
			HttpURLConnection conn = null;
			InputStream stream = null;
			FileOutputStream outStream = null;
			try
			{
				URL u = new URL(url);

				conn = (HttpURLConnection)u.openConnection();
				conn.setUseCaches(false);
				conn.connect();

				stream = conn.getInputStream();
				File path = new File(GetImagePath());
				if (!path.exists())
				{
					path.mkdirs();
				}
				File file = new File(path, GetImageFileName(url));
				outStream = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int byteRead = 0;
				while ((byteRead = stream.read(buffer)) != -1)
				{
					outStream.write(buffer, 0, byteRead);
				}
				outStream.flush();
				Gifting.log.debug("download image: " + url);
			}
			catch (Exception e)
			{
				Gifting.log.catching(e);
			}
			finally
			{
				IOUtils.closeQuietly(outStream);
				IOUtils.closeQuietly(stream);
				if (conn != null)
				{
					conn.disconnect();
				}
			}

			pendingImages.remove(0);
			UpdateCampaignImages(false);
		}
	}

	/**
	 * Check if a image exists in local cache
	 *
	 * @param url		Image's URL
	 * @param size		Expected Size of the file
	 * @return			Filename of the target image
	 */
	private String imageExists(String url, int size)
	{
		try
		{
			String name = GetImagePath() + GetImageFileName(url);
			File f = new File(name);
			if (f.exists())
			{
				// A file with the wrong length is deleted, so it is reported missing and fetched
				// again.
				if (size == 0 || size == f.length())
				{
					return name;
				}
				f.delete();
			}
		}
		catch (Exception e)
		{
			Gifting.log.catching(e);
		}
		return null;
	}

	/**
	 * Query campaigns from server
	 */
	public void QueryCampaigns()
	{
		// http is non-null while a query is in flight. A second call is ignored until the callback
		// resets it.
		if (http == null)
		{
			http = new Http();
			http.Query(Gifting.serverURL + "Campaigns/", PreparePostData(), new Http.CallBack() {
				@Override
				public void done(String result)
				{
					// Cleared first, so an empty result reaches UpdateCampaignImages as null and
					// produces the failure message.
					data = null;
					if (!Strings.isNullOrEmpty(result))
					{
						try
						{
							JSONArray json = new JSONArray(result);
							data = new Data[json.length()];
							for (int i=0; i<json.length(); i++)
							{
								JSONObject j = json.getJSONObject(i);
								Data d = new Data();
								d.id = j.getLong("id");
								d.name = j.getString("name");
								d.endTime = j.getLong("endTime");
								d.urlSmall = j.getString("imageSmall");
								d.sizeSmall = j.getInt("imageSizeSmall");
								d.urlLarge = j.getString("imageLarge");
								d.sizeLarge = j.getInt("imageSizeLarge");
								d.bmpSmall = null;
								d.bmpLarge = null;
								data[i] = d;
							}
						}
						catch(Exception e)
						{
							Gifting.log.catching(e);
							// A bad entry fails the whole query.
							data = null;
						}
					}
					deleteOldImages();
					UpdateCampaignImages(true);
					http = null;
				}
			}, currEnv.getApplicationContext());
		}
	}


	/**
	 *  Check download status
	 *  
	 * @return	true if it's downloading
	 */
	public boolean isDownloading()
	{
		// Null data counts as downloading, so this is also true before any query and after one
		// that returned nothing.
		return (data == null || (pendingImages != null && pendingImages.size() > 0));
	}

}
