package com.elrerel.schoolpraatayundo.viewClasses;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrerel.download.Download;
import com.elrerel.download.DownloadHandler;
import com.elrerel.listeners.DownloadListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

/**
 * A progress bar tied to one download by its identifier. It listens to DownloadHandler only while
 * attached, and it shows or hides progressContainer rather than itself.
 */
public class ChatProgressBar extends ProgressBar implements DownloadListener
{	
	
	public ChatProgressBar(Context context)
	{
		super(context);
	}
	
	public ChatProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ChatProgressBar(Context context, AttributeSet attrs, int style)
	{
		super(context, attrs, style);
		
	}
	
	@Override
	protected void onAttachedToWindow()
	{	
		// Added on attach and removed on detach, so the static DownloadHandler stops calling this
		// view once it is off screen.
		DownloadHandler.addDownloadListener(this);
		
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// Clears the binding, so a view that is attached again has to be bound again through
		// setDownloadIdentifier.
		progressText = null;
		progressContainer = null;
		downloadIdentifier = null;
		
		DownloadHandler.removeDownloadListener(this); 
		super.onDetachedFromWindow();
	}
	
	private String downloadIdentifier;
	private TextView progressText;
	private View progressContainer;
	
	/**************************************/
	/*********Initializer methodes*********/
	/**************************************/
	/**
	 * Method the set the information needed for a progressbar to determine which download is the one of interest.
	 * 
	 * @param downloadIdentifier De identifier die aan een download is toegekend door aanmaken.
	 * @param progressText De textview die aangeeft hoeveel procent/hoeveel je ervan uit hebt.
	 * @param progressContainer Over het algemeen de container waar de progresstext in zit om de visibility aan te passen.
	 */
	public void setDownloadIdentifier(String downloadIdentifier, TextView progressText, View progressContainer)
	{
		this.downloadIdentifier = downloadIdentifier;
		this.progressText = progressText;
		this.progressContainer = progressContainer;
		// Resets to hidden at 0% first. checkDownloadWaiting then shows the bar again if the
		// download is already queued, so this order matters.
		setProgress(0);
		setVisibility(GONE);
		
		checkDownloadWaiting();
	}
	
	public void setDownloadIdentifier(View progressContainer)
	{
		// Without an identifier the bar matches no download and stays hidden.
		setDownloadIdentifier(null, null, progressContainer);
	}

	/**************************************/
	/*********Interface methods************/
	/**************************************/
	/**
	 * Method used to communicate how many bytes of a file have been downloaded so far.
	 * 
	 * @param download This is the download of which the progress is being reported.
	 */
	@Override
	public void downloadProgress(Download download, int byteIndex)
	{
		if (download != null)
		{
			// Every download reports here; only the bound identifier is handled. A null
			// downloadIdentifier never matches.
			if (download.getIdentifier().equals(downloadIdentifier))
			{
				// The division is done in float before truncating: 512 of 2048 bytes gives 25.
				// Integer division would give 0 until the download finished.
				setFileProgress((int)( (((float)download.getAmountDownloadedSoFar()) / download.getFileSize()) * 100.0F));
			}
		}
	}
	
	/**
	 * Method used to communicate that a new download has been registered.
	 * 
	 * @param download The new download that is being registered.
	 */
	@Override
	public void fileRegisterdToBeDownloaded(Download download)
	{
		if (download != null)
		{
			if (download.getIdentifier().equals(downloadIdentifier))
			{	
				fileStarted();
			}
		}
	}
	
	/**
	 * Method used to communicate that a certain download has been fully downloaded.
	 * 
	 * @param download The download that has been fully downloaded.
	 */
	@Override
	public boolean fileDownloaded(Download download)
	{
		if (download != null)
		{
			if (download.getIdentifier().equals(downloadIdentifier))
			{
				fileCompleted();
			}
		}	
		
		return false; //Always return false.
	}
	
	/**
	 * Method used to communicate that a certain download has been fully downloaded and was already handled.
	 * 
	 * @param download The download that has been fully downloaded.
	 */
	@Override
	public void fileDownloadedButAlreadyHandled(Download download)
	{
		if (download != null)
		{
			if (download.getIdentifier().equals(downloadIdentifier))
			{
				// Handled like a fresh completion, so the bar hides either way.
				fileCompleted();
			}
		}
	}
	
	/**************************************/
	//HELPER METHODS TO MAKE THIS EASIER///
	/**************************************/
	private void checkDownloadWaiting()
	{
		if (downloadIdentifier != null)
		{
			if (DownloadHandler.isDownloadInQueueWithDownloadIdentifier(downloadIdentifier))
			{
				fileStarted();
			}
		}
	}
	
	private void fileCompleted()
	{
		// View changes go through runOnUiThread because these callbacks are not assumed to run on
		// the UI thread.
		if (SchoolPraatModel.getActivity() != null)
		{
			try
			{
				// getActivity() is called a second time here. The catch covers it becoming null
				// after the check.
				SchoolPraatModel.getActivity().runOnUiThread(viewOnzichtbaarZetten);
			}
			catch (NullPointerException e)
			{
				//No activity or runnable anymore, nothing to update
			}
		}
	}
	
	private void fileStarted()
	{
		if (SchoolPraatModel.getActivity() != null)
		{
			try
			{
				SchoolPraatModel.getActivity().runOnUiThread(viewZichtbaarZetten);
			}
			catch (NullPointerException e)
			{
				//No activity or runnable anymore, nothing to update
			}
		}
	}
	
	private int progress;
	
	private void setFileProgress(int progress)
	{
		// Kept in a field because the Runnable reads it later on the UI thread. A newer value may
		// replace it before then, which only skips an intermediate percentage.
		this.progress = progress;
				
		if (SchoolPraatModel.getActivity() != null)
		{
			try
			{
				SchoolPraatModel.getActivity().runOnUiThread(viewZetProgress);
			}
			catch (NullPointerException e)
			{
				//No activity or runnable anymore, nothing to update
			}
		}
	}
	
	/**************************************/
	/********PROGRESS BAR METHODS**********/
	/**************************************/
	
	
	@Override
	public void setProgress(int progress)
	{
		if (progressText != null)
		{
			progressText.setText(SchoolPraatModel.getStringFromResources(R.string.upload_percentage, progress));
		}
		
		super.setProgress(progress);
	}
	
	@Override
	public void setVisibility(int visibility)
	{
		// super is never called, so the bar's own visibility never changes, only the container's.
		// Without a container this does nothing.
		if (progressContainer != null)
		{
			progressContainer.setVisibility(visibility);
		}
	}
	
	/*****************************************/
	/*********Runnable to update ui***********/
	/*****************************************/
	private Runnable viewOnzichtbaarZetten = () ->
	{
		setVisibility(GONE);
		// Cleared on completion so that later callbacks for the same identifier are ignored and
		// the bar stays hidden.
		downloadIdentifier = null;
	};
	
	private Runnable viewZetProgress = () ->
	{
		// A progress update also shows the container, which covers a download whose start event
		// was missed.
		setVisibility(VISIBLE);
		setProgress(progress);
	};
	
	private Runnable viewZichtbaarZetten = () ->
	{
		setVisibility(VISIBLE);
	};
}
