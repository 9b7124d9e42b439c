/*
 * Serves as the base for file-browsing screens. It picks an icon bitmap for each FileItem from its
 * extension. For image files, and for dhf files stored locally, it shows a cached thumbnail or
 * starts a ThumbnailCreator thread, passing it mHandle and the item's position. mHandle refreshes
 * the list or grid adapter, whichever matches the view mode, but only when the reported position
 * lies in the range last recorded by mScrollListener and no fling is under way. When scrolling
 * comes to rest, mScrollListener sends one message of its own so the visible rows get redrawn.
 * Subclasses supply the adapters, the multi-check listener and onCheckedChanged.
 */
package com.almero.filemanager_extend;

import android.app.Activity;
import android.graphics.Bitmap;
import android.mtp.MtpObjectInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.view.adapter.GridAdapter;
import com.almero.filemanager_extend.view.adapter.MultiCheckAdapter;

import java.io.File;

/**
 * Being abstract, this class leaves onCheckedChanged from CompoundButton.OnCheckedChangeListener
 * for each concrete subclass to implement, along with the three setter methods declared below.
 */
public abstract class FileBrowserActivity extends Activity implements
		CompoundButton.OnCheckedChangeListener{
	public final static int GRID_MODE = 0;
	public final static int LIST_MODE = 1;
	/**
	 * Selects which adapter mHandle refreshes and whether scroll-state changes reach
	 * mMultiCheckListener; it starts as GRID_MODE.
	 */
	private int mViewMode = GRID_MODE;
	
	protected Global mGlobal;
	
	protected MultiCheckListener mMultiCheckListener;
	protected MultiCheckAdapter mListAdapter;
	protected GridAdapter mGridAdapter;
	
	/**
	 * Set by mScrollListener only during a fling; while true, mHandle skips every refresh.
	 */
	protected boolean mIsScrolling = false;
	/**
	 * Together with mVisibleItemCount this is the window that mHandle tests each position against;
	 * both are updated on every onScroll callback.
	 */
	protected int mFirstVisibleItemIndex = 0;
	protected int mVisibleItemCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		// The application object must be a Global, otherwise this cast throws ClassCastException
		// when the screen is created.
		mGlobal = (Global) getApplicationContext();
	}
	
	/**
	 * Only stores the mode; the adapters are not swapped here, and the next handler message or
	 * scroll event reads the new value.
	 */
	protected void setViewMode(int aViewMode){
		mViewMode = aViewMode;
	}
	
	protected int getViewMode(){
		return mViewMode;
	}
	
	/**
	 * mHandle and mScrollListener read mListAdapter, mGridAdapter and mMultiCheckListener and skip
	 * each one while it is still null.
	 */
	protected abstract void setListAdapter();
	protected abstract void setGridAdapter();
	protected abstract void setMultiCheckListener();

    public Global getGlobal() {
    	return mGlobal;
	}
	/**
	 * Created with no explicit Looper, so it runs on the looper of the thread that constructs the
	 * activity, and adapter refreshes happen on that thread.
	 */
	final Handler mHandle = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if(msg != null)
			{
				// arg1 carries an item position: the one passed to ThumbnailCreator, or the first
				// visible index sent by mScrollListener when scrolling goes idle.
				int pos = msg.arg1;
				// The window is inclusive at both ends. With first = 10 and count = 6, positions
				// 10 through 16 pass and 17 is dropped without a refresh; the message is still
				// reported as handled.
				if(!(mFirstVisibleItemIndex <= pos && pos <= (mFirstVisibleItemIndex + mVisibleItemCount)))
				{
					return true;
				}
			
				// Only the adapter for the current mode is notified; in any mode other than
				// LIST_MODE or GRID_MODE the message is consumed without effect.
				if(mViewMode == LIST_MODE)
				{
					if(!mIsScrolling)
					{
						if(mListAdapter != null) mListAdapter.notifyDataSetChanged();
					}
				}
				else if(mViewMode == GRID_MODE)
				{
					if(!mIsScrolling)
					{
						if(mGridAdapter != null) mGridAdapter.notifyDataSetChanged();
					}
				}
				
			}
			return true;
		}

	});
	

	/*
	 * Method Name		: setFileIcon
	 * Input paramiter	: ImageView, ImageView, FileItem, int
	 * Function			: Draw a file icon corresponding to file extension name and create thumbnail
	 */ 
	public void setFileIcon(ImageView img, ImageView thumbnail,
			FileItem item, int position) {
		// The overlay is hidden first; only the cached-thumbnail branches make it visible again,
		// so every other file type ends with just the icon.
		thumbnail.setVisibility(View.INVISIBLE);
		
		File file = item.getFile();
		MtpObjectInfo mtpObjInfo = item.getMtpObjInfo();
		// equalsIgnoreCase is called on this value, so getExt must not return null; matching
		// ignores case, so "JPG" and "jpg" take the same branch.
		String sub_ext = item.getExt();
		
		// The first matching branch wins, and an extension listed in more than one group gets the
		// icon of the earlier branch.
		if (sub_ext.equalsIgnoreCase("png") // image
				|| sub_ext.equalsIgnoreCase("jpg")
				|| sub_ext.equalsIgnoreCase("jpeg")
				|| sub_ext.equalsIgnoreCase("gif")
				|| sub_ext.equalsIgnoreCase("bmp")) {
			// The per-format default icon is drawn first so something appears right away, whether
			// a thumbnail is cached or still has to be built.
			setImageDefaultIcon(img, sub_ext);

			// A local file is tried only when it has a non-zero length; an empty or missing file
			// keeps the default icon, and the MTP branch is tried only when there is no usable
			// local file.
			if (file != null && file.length() != 0)// Local File
			{
				Bitmap thumb = ThumbnailCreator
						.isBitmapCached(file.getPath());
				if (thumb == null) {
					// getDimension returns pixels as a float, and the cast truncates, so a 96.75
					// px dimension becomes a 96 px request.
					int thumb_w = (int)getResources().getDimension(R.dimen.thumb_w);
					int thumb_h =  (int)getResources().getDimension(R.dimen.thumb_h);
					// On a cache miss the thumbnail is built on its own thread and nothing more is
					// drawn now; the position passed here is what mHandle later tests against the
					// visible window before refreshing.
					new ThumbnailCreator(mGlobal, file,
							mHandle, thumb_w, thumb_h, position)
							.startThread();
				} 
				else {
					// With a cached thumbnail the main view shows the "frame" bitmap and the
					// thumbnail goes on top of it in the second view.
					img.setImageBitmap(getGlobal().getFileIconBitmap("frame"));
					thumbnail.setVisibility(View.VISIBLE);
					thumbnail.setImageBitmap(thumb);
				}
			} else if (mtpObjInfo != null && item.getThumbSize() > 0) // Mtp
																		// File
			{
				String path = ThumbnailCreator.createMTPThumbPath(item);
				Bitmap thumb = ThumbnailCreator.isBitmapCached(path);
				if (thumb == null) {
					new ThumbnailCreator(mGlobal, item,
							mHandle, position)
							.startThread();
				} else {
					// This MTP hit does not swap the main icon to "frame", unlike the local-file
					// hit, so the format icon stays beneath the thumbnail.
					thumbnail.setVisibility(View.VISIBLE);
					thumbnail.setImageBitmap(thumb);
				}
			}
		} else if (sub_ext.equalsIgnoreCase("tif"))
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("tif"));
		} else if (sub_ext.equalsIgnoreCase("tiff")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("tiff"));
		} else if (sub_ext.equalsIgnoreCase("zip")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("zip"));
		} else if (sub_ext.equalsIgnoreCase("3gp"))	// etc...
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("3gp"));
		} else if (sub_ext.equalsIgnoreCase("acc")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("acc"));
		} else if (sub_ext.equalsIgnoreCase("apk"))	// application
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("apk"));
		} else if (sub_ext.equalsIgnoreCase("doc")) // document
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("doc"));
		} else if (sub_ext.equalsIgnoreCase("docx")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("docx"));
		} else if (sub_ext.equalsIgnoreCase("flac")) // etc...
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("flac"));
		} else if (sub_ext.equalsIgnoreCase("hwp")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("hwp"));
		} else if (sub_ext.equalsIgnoreCase("imy")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("imy"));
		} else if (sub_ext.equalsIgnoreCase("m4a")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("m4a"));
		} else if (sub_ext.equalsIgnoreCase("mid"))	// etc 
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("mid"));
		} else if (sub_ext.equalsIgnoreCase("mp3")) // music
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("mp3"));
		} else if (sub_ext.equalsIgnoreCase("mp4"))	// video
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("mp4"));
		} else if (sub_ext.equalsIgnoreCase("mxmf")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("mxmf"));
		} else if (sub_ext.equalsIgnoreCase("ogg")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("ogg"));
		} else if (sub_ext.equalsIgnoreCase("ota")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("ota"));
		} else if (sub_ext.equalsIgnoreCase("pdf"))	// document
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("pdf"));
		} else if (sub_ext.equalsIgnoreCase("ppt")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("ppt"));
		} else if (sub_ext.equalsIgnoreCase("pptx")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("pptx"));
		} else if (sub_ext.equalsIgnoreCase("rtf")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("rtf"));
		} else if (sub_ext.equalsIgnoreCase("rtttl")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("rtttl"));
		} else if (sub_ext.equalsIgnoreCase("rtx"))
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("rtx"));
		} else if (sub_ext.equalsIgnoreCase("ts"))	// etc...
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("ts"));
		} else if (sub_ext.equalsIgnoreCase("txt")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("txt"));
		} else if (sub_ext.equalsIgnoreCase("wav")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("wav"));
		} else if (sub_ext.equalsIgnoreCase("webm")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("webm"));
		} else if (sub_ext.equalsIgnoreCase("xls")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("xls"));
		} else if (sub_ext.equalsIgnoreCase("xlsx")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("xlsx"));
		} else if (sub_ext.equalsIgnoreCase("xmf"))	// etc..
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("xmf"));
		} else if (sub_ext.equalsIgnoreCase("avi")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("avi"));
		} else if (sub_ext.equalsIgnoreCase("mkv")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("mkv"));
		} else if (sub_ext.equalsIgnoreCase("skm")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("skm"));
		} else if (sub_ext.equalsIgnoreCase("wmv")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("wmv"));
		} else if (sub_ext.equalsIgnoreCase("psf"))// document 
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("psf")); 
		} else if (sub_ext.equalsIgnoreCase("dhf")) // etc
		{
			// dhf files get their own icon first and then follow the same local-thumbnail steps as
			// images, including the "frame" swap on a cache hit, but have no MTP path.
			img.setImageBitmap(getGlobal().getFileIconBitmap("dhf")); 
			
			if (file != null && file.length() != 0)// Local File
			{
				Bitmap thumb = ThumbnailCreator
						.isBitmapCached(file.getPath());
				if (thumb == null) {
					int thumb_w = (int)getResources().getDimension(R.dimen.thumb_w);
					int thumb_h =  (int)getResources().getDimension(R.dimen.thumb_h);
					new ThumbnailCreator(mGlobal, file,
							mHandle, thumb_w, thumb_h, position)
							.startThread();
				} 
				else {
					img.setImageBitmap(getGlobal().getFileIconBitmap("frame"));
					thumbnail.setVisibility(View.VISIBLE);
					thumbnail.setImageBitmap(thumb);
				}
			}
		} else if (sub_ext.equalsIgnoreCase("divx") // Video 
				|| sub_ext.equalsIgnoreCase("k3g")
				|| sub_ext.equalsIgnoreCase("flv")
				|| sub_ext.equalsIgnoreCase("3GPP")
				|| sub_ext.equalsIgnoreCase("3G2")
				|| sub_ext.equalsIgnoreCase("3GPP2")
				|| sub_ext.equalsIgnoreCase("asf")
				|| sub_ext.equalsIgnoreCase("DCF")
				|| sub_ext.equalsIgnoreCase("AK3G")
				|| sub_ext.equalsIgnoreCase("MPEG")
				|| sub_ext.equalsIgnoreCase("MPG")) {
			// Many container extensions share one generic "video" bitmap rather than having an
			// icon each.
			img.setImageBitmap(getGlobal().getFileIconBitmap("video")); 
		} else if (sub_ext.equalsIgnoreCase("aac") // audio
				|| sub_ext.equalsIgnoreCase("AMR")
				|| sub_ext.equalsIgnoreCase("AWB")				
				|| sub_ext.equalsIgnoreCase("QCP")
				|| sub_ext.equalsIgnoreCase("MKA")
				|| sub_ext.equalsIgnoreCase("3GPA")
				|| sub_ext.equalsIgnoreCase("AC3")
				|| sub_ext.equalsIgnoreCase("QCP")
				|| sub_ext.equalsIgnoreCase("EC3")
				|| sub_ext.equalsIgnoreCase("DTS")
				|| sub_ext.equalsIgnoreCase("DTSHD")
				|| sub_ext.equalsIgnoreCase("CPT") 
				|| sub_ext.equalsIgnoreCase("DCF")
				|| sub_ext.equalsIgnoreCase("AK3G")
				|| sub_ext.equalsIgnoreCase("K3G")
				|| sub_ext.equalsIgnoreCase("midi")
				|| sub_ext.equalsIgnoreCase("SMF")
				|| sub_ext.equalsIgnoreCase("IMY")
				|| sub_ext.equalsIgnoreCase("WMA")
				|| sub_ext.equalsIgnoreCase("SPMID")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("audio"));
		} else {
			// Any extension not matched above, including an empty one, gets the "default" bitmap.
			img.setImageBitmap(getGlobal().getFileIconBitmap("default"));
		}
	}

	/*
	 * Method Name		: setFileIconList
	 * Input paramiter	: ImageView, FileItem, int
	 * Function			: Draw a file icon corresponding to file extension name and create thumbnail
	 */
	public void setFileIconList(ImageView img, FileItem item, 
			int position) {
		String sub_ext = item.getExt();
		File file = item.getFile();
		MtpObjectInfo mtpObjInfo = item.getMtpObjInfo();
		
		if (sub_ext.equalsIgnoreCase("png") // image
				|| sub_ext.equalsIgnoreCase("jpg")
				|| sub_ext.equalsIgnoreCase("jpeg")
				|| sub_ext.equalsIgnoreCase("gif")
				|| sub_ext.equalsIgnoreCase("bmp")) {
			// The format icon stays in place until a thumbnail is found in the cache, or until a
			// later adapter refresh calls this method again.
			setImageDefaultIcon(img, sub_ext);
			
			if (file != null && file.length() != 0)// Local File
			{
				Bitmap thumb = ThumbnailCreator
						.isBitmapCached(file.getPath());
				if (thumb == null) {
					int thumb_w = (int)getResources().getDimension(R.dimen.thumb_w);
					int thumb_h =  (int)getResources().getDimension(R.dimen.thumb_h);
					new ThumbnailCreator(mGlobal, file,
							mHandle, thumb_w, thumb_h, position).startThread();
				} 
				else {
					// A cached local thumbnail is drawn straight into the icon view, replacing the
					// default icon set just above.
					img.setImageBitmap(thumb);
				}
			} else if (mtpObjInfo != null && item.getThumbSize() > 0) // Mtp
																		// File
			{
				String path = ThumbnailCreator.createMTPThumbPath(item);
				Bitmap thumb = ThumbnailCreator.isBitmapCached(path);
				if (thumb == null) {
					// The MTP constructor takes no size, unlike the local one, so any thumbnail
					// dimensions come from the item or from ThumbnailCreator itself.
					new ThumbnailCreator(mGlobal, item,
							mHandle, position).startThread();
				} else {
					// The view is made visible again before the MTP thumbnail is drawn into it.
					img.setVisibility(View.VISIBLE);
					img.setImageBitmap(thumb);
				}
			}
		} else if (sub_ext.equalsIgnoreCase("tif"))
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("tif")); 
		} else if (sub_ext.equalsIgnoreCase("tiff")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("tiff"));
		} else if (sub_ext.equalsIgnoreCase("zip")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("zip"));
		} else if (sub_ext.equalsIgnoreCase("3gp"))	// etc...
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("3gp"));
		} else if (sub_ext.equalsIgnoreCase("acc")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("acc"));
		} else if (sub_ext.equalsIgnoreCase("apk"))	// application
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("apk"));
		} else if (sub_ext.equalsIgnoreCase("doc")) // document
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("doc"));
		} else if (sub_ext.equalsIgnoreCase("docx")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("docx"));
		} else if (sub_ext.equalsIgnoreCase("flac")) // etc...
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("flac"));
		} else if (sub_ext.equalsIgnoreCase("hwp")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("hwp"));
		} else if (sub_ext.equalsIgnoreCase("imy")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("imy"));
		} else if (sub_ext.equalsIgnoreCase("m4a")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("m4a"));
		} else if (sub_ext.equalsIgnoreCase("mid"))	// etc 
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("mid"));
		} else if (sub_ext.equalsIgnoreCase("mp3")) // music
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("mp3"));
		} else if (sub_ext.equalsIgnoreCase("mp4"))	// video
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("mp4"));
		} else if (sub_ext.equalsIgnoreCase("mxmf")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("mxmf"));
		} else if (sub_ext.equalsIgnoreCase("ogg")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("ogg"));
		} else if (sub_ext.equalsIgnoreCase("ota")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("ota"));
		} else if (sub_ext.equalsIgnoreCase("pdf"))	// document
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("pdf"));
		} else if (sub_ext.equalsIgnoreCase("ppt")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("ppt"));
		} else if (sub_ext.equalsIgnoreCase("pptx")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("pptx"));
		} else if (sub_ext.equalsIgnoreCase("rtf")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("rtf"));
		} else if (sub_ext.equalsIgnoreCase("rtttl")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("rtttl"));
		} else if (sub_ext.equalsIgnoreCase("rtx"))
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("rtx"));
		} else if (sub_ext.equalsIgnoreCase("ts"))	// etc...
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("ts")); 
		} else if (sub_ext.equalsIgnoreCase("txt")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("txt")); 
		} else if (sub_ext.equalsIgnoreCase("wav")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("wav")); 
		} else if (sub_ext.equalsIgnoreCase("webm")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("webm")); 
		} else if (sub_ext.equalsIgnoreCase("xls")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("xls")); 
		} else if (sub_ext.equalsIgnoreCase("xlsx")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("xlsx")); 
		} else if (sub_ext.equalsIgnoreCase("xmf"))	// etc..
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("xmf")); 
		} else if (sub_ext.equalsIgnoreCase("avi")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("avi")); 
		} else if (sub_ext.equalsIgnoreCase("mkv")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("mkv")); 
		} else if (sub_ext.equalsIgnoreCase("skm")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("skm")); 
		} else if (sub_ext.equalsIgnoreCase("wmv")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("wmv")); 
		} else if (sub_ext.equalsIgnoreCase("psf"))// document 
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("psf")); 
		} else if (sub_ext.equalsIgnoreCase("dhf")) // etc
		{
			img.setImageBitmap(getGlobal().getFileIconBitmap("dhf")); 
			// As in setFileIcon, a non-empty local dhf file is checked against the thumbnail
			// cache, and a build is started on a miss.
			if (file != null && file.length() != 0)// Local File
			{
				Bitmap thumb = ThumbnailCreator
						.isBitmapCached(file.getPath());
				if (thumb == null) {
					int thumb_w = (int)getResources().getDimension(R.dimen.thumb_w);
					int thumb_h =  (int)getResources().getDimension(R.dimen.thumb_h);
					new ThumbnailCreator(mGlobal, file,
							mHandle, thumb_w, thumb_h, position).startThread();
				} 
				else {
					img.setVisibility(View.VISIBLE);
					img.setImageBitmap(thumb);
				}
			}
		} else if (sub_ext.equalsIgnoreCase("divx") // Video 
				|| sub_ext.equalsIgnoreCase("k3g")
				|| sub_ext.equalsIgnoreCase("flv")
				|| sub_ext.equalsIgnoreCase("3GPP")
				|| sub_ext.equalsIgnoreCase("3G2")
				|| sub_ext.equalsIgnoreCase("3GPP2")
				|| sub_ext.equalsIgnoreCase("asf")
				|| sub_ext.equalsIgnoreCase("DCF")
				|| sub_ext.equalsIgnoreCase("AK3G")
				|| sub_ext.equalsIgnoreCase("MPEG")
				|| sub_ext.equalsIgnoreCase("MPG")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("video")); 
		} else if (sub_ext.equalsIgnoreCase("aac") // audio
				|| sub_ext.equalsIgnoreCase("AMR")
				|| sub_ext.equalsIgnoreCase("AWB")
				
				|| sub_ext.equalsIgnoreCase("QCP") 
				|| sub_ext.equalsIgnoreCase("MKA") 
				|| sub_ext.equalsIgnoreCase("3GPA")
				|| sub_ext.equalsIgnoreCase("AC3")
				|| sub_ext.equalsIgnoreCase("QCP")
				|| sub_ext.equalsIgnoreCase("EC3")
				|| sub_ext.equalsIgnoreCase("DTS")
				|| sub_ext.equalsIgnoreCase("DTSHD")
				|| sub_ext.equalsIgnoreCase("CPT") 
				|| sub_ext.equalsIgnoreCase("DCF")
				|| sub_ext.equalsIgnoreCase("AK3G")
				|| sub_ext.equalsIgnoreCase("K3G")	
				|| sub_ext.equalsIgnoreCase("midi")
				|| sub_ext.equalsIgnoreCase("SMF")
				|| sub_ext.equalsIgnoreCase("IMY")
				|| sub_ext.equalsIgnoreCase("WMA")
				|| sub_ext.equalsIgnoreCase("SPMID")) {
			img.setImageBitmap(getGlobal().getFileIconBitmap("audio")); 
		} else {
			img.setImageBitmap(getGlobal().getFileIconBitmap("default")); 
		}
	}
	/**
	 * Maps each of the five image extensions handled above to its own bitmap name, ignoring case,
	 * and uses "default" for anything else.
	 */
	private void setImageDefaultIcon(ImageView imgView, String ext) {
		if (ext.equalsIgnoreCase("png")) {
			imgView.setImageBitmap(getGlobal().getFileIconBitmap("png")); 
		} else if (ext.equalsIgnoreCase("jpg")) {
			imgView.setImageBitmap(getGlobal().getFileIconBitmap("jpg")); 
		} else if (ext.equalsIgnoreCase("jpeg")) {
			imgView.setImageBitmap(getGlobal().getFileIconBitmap("jpeg")); 
		} else if (ext.equalsIgnoreCase("gif")) {
			imgView.setImageBitmap(getGlobal().getFileIconBitmap("gif")); 
		} else if (ext.equalsIgnoreCase("bmp")) {
			imgView.setImageBitmap(getGlobal().getFileIconBitmap("bmp")); 
		} else {
			imgView.setImageBitmap(getGlobal().getFileIconBitmap("default")); 
		}
	}

	// Refreshes thumbnails once scrolling has stopped
	AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener()
	{
		// Called on each change of scroll state; the flag and the idle message below drive when
		// mHandle is allowed to refresh.
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only a fling suppresses refreshes. Touch scrolling clears the flag as idle does, so
			// thumbnails keep updating while the finger drags.
			if(scrollState == SCROLL_STATE_FLING)
			{
				mIsScrolling = true;
			}
			else
			{
				mIsScrolling = false;
				
				if(scrollState == SCROLL_STATE_IDLE)
				{
					// Once the list is idle, a refresh is queued for the current first visible
					// index. That index always passes the window test, so the active adapter is
					// notified once, which covers refreshes skipped during the fling.
					mHandle.post(new Runnable() {
						
						@Override
						public void run() {
							// obtainMessage ties the message to mHandle, so sendToTarget delivers
							// it to the handleMessage callback above.
							Message msg = mHandle.obtainMessage();
							msg.arg1 = mFirstVisibleItemIndex;
							msg.sendToTarget();
						}
					});
				}
				
			}	
			
			// Scroll-state changes go to the multi-check listener only in list mode and only once
			// a subclass has set it.
			if(mViewMode == LIST_MODE && mMultiCheckListener != null) 
				mMultiCheckListener.onScrollStateChanged(view, scrollState);
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {		
			// These two values define the window that mHandle uses to decide whether a finished
			// thumbnail's position is worth a refresh.
			mFirstVisibleItemIndex = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
		}		
	};
}
