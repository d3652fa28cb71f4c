/*
 * Handles buying, downloading, setting up online play, deleting and checking the status of a Game
 * against the backend, the local credit store and the content directory. Every method except
 * isDownloaded asks for the current user or the stored credits, and the network calls here are
 * synchronous, so these methods must run off the main thread. A download clears old files first,
 * then unzips the content, fetches two images and notifies the backend. It writes the game's JSON
 * file last, and isDownloaded treats that file as the marker of a finished download. Most failures
 * are printed and reported as false.
 */
package com.telmerel.app.adapters;

import android.content.Context;
import android.net.Uri;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.telmerel.app.auth.TelmerelUser;
import com.telmerel.app.common.AsyncTaskWithProgress;
import com.telmerel.app.data.DataProvider;
import com.telmerel.app.data.Game;
import com.telmerel.app.data.StorageProvider;
import com.telmerel.app.proxy.BackendProxy;
import com.telmerel.app.utils.FileHelper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class GameDetailAdapter
{
	private final Context context;
	
	public GameDetailAdapter(Context context)
	{
		this.context = context;
	}
	
	public boolean buyGame(Game game)
	{
		boolean result = false;
		
		try
		{
			String userID = TelmerelUser.getCurrentUser().getObjectId();
			int originalCreditAmount = DataProvider.with(context).global().getCredits();
	    	// For example, 100 credits and a price of 30 give 70 after purchase.
	    	int creditAfterPurchase = originalCreditAmount - game.price;
	    	
	    	if(originalCreditAmount >= game.price)
	    	{
				// The backend purchase is recorded before the new balance is sent. Local credits
				// and game.purchased change only when both calls succeed.
				if(BackendProxy.storeUserGamePurchase(context, game.gameID, userID, game.price))
				{
					if(BackendProxy.userPurchasedCredit(context, userID, creditAfterPurchase))
			    	{
						DataProvider.with(context).global().setCredits(creditAfterPurchase);
						
						game.purchased = true;
						
						result = true;			    		
			    	}			    
				}
	    	}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Any exception, including a missing current user, is caught and yields false.
	 */
	public boolean downloadGame(Game game, AsyncTaskWithProgress owner)
	{
		InputStream inputStream = null;
		boolean result = false;
		
		try
		{
			File contentFolder = StorageProvider.with(context).getContentDirectory();
						
			// Removes the earlier files and clears the stored data for this game before fetching
			// new content.
			deleteGame(game);
			
			String userID = TelmerelUser.getCurrentUser().getObjectId();
			
			String gameID = game.gameID;
			String lang = game.lang;
			
			long size = BackendProxy.getContentSize(context, userID, gameID, lang);
			inputStream = BackendProxy.getContent(context, userID, gameID, lang);
			
			// Turns a missing stream into an exception so control reaches the catch block and the
			// method returns false.
			if(inputStream == null)
			{
				throw new NullPointerException("stream is NULL");
			}
			
			File gameFolder = new File(contentFolder, game.gameID);
			
			FileHelper.deleteFile(gameFolder);
			
			gameFolder.mkdir();
			
			// The images are fetched and the JSON file is written only after the unzip succeeds.
			if (FileHelper.unzip(inputStream, size, gameFolder, owner))
	    	{
				Request request = new Request.Builder().url(game.listImageUrl).get().build();
				Response response = new OkHttpClient().newCall(request).execute();
				
				File file = new File(contentFolder, game.gameID + StorageProvider.IMAGE_LIST_POSTFIX);
				Files.write(response.body().bytes(), file);
				game.listImagePath = file.getPath();
				
				request = new Request.Builder().url(game.detailImageUrl).get().build();
				response = new OkHttpClient().newCall(request).execute();
				
				file = new File(contentFolder, game.gameID + StorageProvider.IMAGE_DETAIL_POSTFIX);
				Files.write(response.body().bytes(), file);
				game.detailImagePath = file.getPath();
				
				// The backend is notified only after both images are saved.
				BackendProxy.gameStarted(context, gameID);
				
				String jsonContent = new Gson().toJson(game, Game.class);
				
				// Written last, so isDownloaded reports true only when every earlier step
				// completed.
				file = new File(contentFolder, game.gameID + ".json");
				Files.write(jsonContent, file, Charsets.UTF_8);
				
				result = true;
	    	}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The stream is closed on every path, and a failure to close is ignored.
			if(inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		
		return result;
	}

	public boolean playOnlineGame(Game game)
	{
		boolean result = false;
		
		try
		{
			File contentFolder = StorageProvider.with(context).getContentDirectory();
			File gameFolder = new File(contentFolder, game.gameID);
			
			FileHelper.deleteFile(gameFolder);
			
			// If the folder cannot be created, no requests are made and the method returns false.
			if(gameFolder.mkdir())
			{
				Uri uri = Uri.parse(game.gameURL);
				
				Request request = new Request.Builder().url(uri.buildUpon().appendPath("slides.json").build().toString()).get().build();
				Response response = new OkHttpClient().newCall(request).execute();
				
				if(response.code() == 200)
				{
					Files.write(response.body().bytes(), new File(gameFolder, "slides.json"));
				}
				else
				{
					// On a status other than 200, the body is closed and no file is written. The
					// method still returns true.
					response.body().close();
				}
				
				request = new Request.Builder().url(uri.buildUpon().appendPath("inventoryItems.json").build().toString()).get().build();
				response = new OkHttpClient().newCall(request).execute();
				
				if(response.code() == 200)
				{				
					Files.write(response.body().bytes(), new File(gameFolder, "inventoryItems.json"));
				}
				else
				{
					response.body().close();
				}
				
				result = true;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return result;
	}

	public boolean deleteGame(Game game)
	{
		// Only an IOException from the deletions gives false. Other exceptions propagate to the
		// caller.
		boolean result = true;
		
		try
		{
			File contentFolder = StorageProvider.with(context).getContentDirectory();
			
			FileHelper.deleteFile(new File(contentFolder, game.gameID));
			FileHelper.deleteFile(new File(contentFolder, game.gameID + ".json"));
			FileHelper.deleteFile(new File(contentFolder, game.gameID + StorageProvider.IMAGE_LIST_POSTFIX));
			FileHelper.deleteFile(new File(contentFolder, game.gameID + StorageProvider.IMAGE_DETAIL_POSTFIX));
			
			// Clears the stored data kept for this game id, then drops the image paths from the
			// passed Game.
			DataProvider.with(context).game(game.gameID).clear();
			
			game.detailImagePath = null;
			game.listImagePath = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			result = false;
		}
		
		return result;	
	}
	
	public boolean hasEnoughCredit(Game game)
	{
    	// Compares the locally stored credits, so 20 credits against a price of 30 gives false.
    	int currentCreditAmount = DataProvider.with(context).global().getCredits();

    	return currentCreditAmount >= game.price;
	}

	public boolean isPurchased(Game game)
	{
		// Without a signed-in user the game counts as not purchased. The creator of a game owns it
		// without buying it.
		String userID = TelmerelUser.getCurrentUser() == null ? null : TelmerelUser.getCurrentUser().getObjectId();
		
		return userID != null && (game.purchased || game.creatorID.equals(userID));
	}

	public boolean isDownloaded(Game game)
	{
		File contentFolder = StorageProvider.with(context).getContentDirectory();
		
		// The JSON file written at the end of downloadGame is the download marker.
		File gameFile =  new File(contentFolder, game.gameID + ".json");
		
		return gameFile.exists();
	}
}
