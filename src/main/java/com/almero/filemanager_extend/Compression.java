/*
 * Zips a list of files and folders into one archive, or extracts an archive into a folder, on the
 * calling thread using Commons Compress with EUC-KR entry names. startZip totals the sources'
 * sizes and walks each source through zip. startUnzip feeds the first source file into unzip. Both
 * copy in 8 KB buffers and push counts, current names and percentages to the AsyncZipFiles object
 * when one is given. A volatile stop flag, settable from another thread, ends the loops early, and
 * each start method maps the outcome onto a COMPRESSION_* or UNSUPPORTED_ZIP code.
 */
package com.almero.filemanager_extend;

import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.search.engine.SingleMediaScanner;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Stack;

import org.apache.commons.compress.archivers.zip.UnsupportedZipFeatureException;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class Compression{
	
	/**
	 * Event codes; UNSUPPORTED_ZIP is also what startUnzip returns when the archive uses a format
	 * the library cannot read.
	 */
	public static final int START_PROGRESS = 0;
	public static final int END_PROGRESS = 1;
	public static final int UPDATE_FILENAME = 2;
	public static final int PROGRESS_UPDATE = 3;
	public static final int NO_SPACE_LEFT = 4;
	public static final int UNSUPPORTED_ZIP = 5;
	
	/**
	 * Operation and outcome codes: the constructor's option is one of the first two, and the start
	 * methods return it unchanged on success or replace it with a cancel or error code.
	 */
	public static final int COMPRESSION_ZIP = 0;
	public static final int COMPRESSION_UNZIP = 1;
	public static final int COMPRESSION_ZIP_CANCEL = 2;
	public static final int COMPRESSION_UNZIP_CANCEL = 3;
	public static final int COMPRESSION_ERROR = 4;
	
	/**
	 * Set by stopCompression, possibly from another thread, hence volatile; the zip and unzip
	 * loops read it.
	 */
	private 	volatile boolean mStop = false;
	/**
	 * Running entry count and byte total; neither start method resets them, so a reused instance
	 * keeps counting from earlier runs.
	 */
	private 	int		 mFileCount = 0;
	/**
	 * Denominator for percent progress; startZip computes it, while unzipping uses whatever
	 * setFileSize stored.
	 */
	private	long mFileSize = 0;
	private	long mUpdateSize;
	private 	List<FileItem> mSrcZipList = null;
	private 	File		 mDestFile;
	private	File		 mSrcFile;
	private 	int		 mOption;
	private 	Global   mGlobal;
	private 	OptionMenuActor.AsyncZipFiles  mAsyncZip = null;
	
	/**
	 * Charset used to encode entry names when zipping and to decode them when unzipping.
	 */
	private static final String mCharSetName = "EUC-KR";



						
	/**
	 * srclist must hold at least one item, since its first file becomes the unzip source; an empty
	 * list throws at get(0).
	 */
	public Compression (Global global,List<FileItem> srclist, File destFile, int option, OptionMenuActor.AsyncZipFiles async) {
		
		mSrcZipList = srclist;
		mDestFile = destFile;
		mOption	= option;
		mGlobal	= global;
		mSrcFile	= srclist.get(0).getFile();
		mAsyncZip = async;
	}
		
	public void stopCompression()
	{
		mStop = true;
	}

	public void setFileSize(long fileSize){
		mFileSize = fileSize;
	}

	/**
	 * Returns the constructor option on success, COMPRESSION_ZIP_CANCEL if stopped or zip reported
	 * anything but success, and COMPRESSION_ERROR on an I/O failure.
	 */
	public int startZip() {
	
			
				int result;
				
				// Total size of all sources, used as the 100% mark by updateProgress.
				mFileSize = getFileSize(mSrcZipList);

				try {
					result = zip(mSrcZipList, mDestFile, mCharSetName, true);
					
					if (mStop||((result!=COMPRESSION_RETURN_SUCCESS)))
						mOption = COMPRESSION_ZIP_CANCEL;
				}  catch (IOException e) {
					
					e.printStackTrace();
					mOption = COMPRESSION_ERROR;
				}
				
				
				return mOption;
	}
	
	/**
	 * Extracts mSrcFile into mDestFile; returns the original option on success,
	 * COMPRESSION_UNZIP_CANCEL when stopped, UNSUPPORTED_ZIP when the library rejects an entry's
	 * format, and COMPRESSION_ERROR on other I/O failures.
	 */
	public int startUnzip(){
		int result;
		
				try {
					// UnsupportedZipFeatureException extends IOException, so it is caught first to
					// get its own code.
					result = unzip(mSrcFile, mDestFile, mCharSetName);

					
					if (mStop || result == COMPRESSION_RETURN_CANCEL)
						mOption = COMPRESSION_UNZIP_CANCEL;
				} catch(UnsupportedZipFeatureException e){
					// UnsyupportedCompression 라이브러리 지원을 문서에서 압축형식이 하나라도 있는 압축파일은 압축풀기 지원 불가
					e.printStackTrace();
					mOption = UNSUPPORTED_ZIP;
				}
				catch (IOException e) {
					
					e.printStackTrace();
					mOption = COMPRESSION_ERROR;
				}
				
				
				return mOption;
		
	}
	
		/**
		 * Converts a byte total to a whole percent of mFileSize, e.g. 2,048,000 of 8,192,000 bytes
		 * gives 25, and asks the async task to publish it.
		 */
		private void updateProgress(long size)
		{
			
					if(mAsyncZip!=null){
					mAsyncZip.setCompressedSize((int)((size*100)/mFileSize));
					mAsyncZip.zipPublishProgress();	
					}
		}
		
		/**
		 * Stores the count and name on the async task without publishing them.
		 */
		private void updateFileName(String fileName, int count)
		{
			
					if(mAsyncZip != null){
					mAsyncZip.setCompressedCount(count);
					mAsyncZip.setCompressedFileName(fileName);
					}
			
		}
		
		/**
		 * Adds folder sizes from the file manager and regular file lengths; items that are neither
		 * add nothing.
		 */
		private long getFileSize(List<FileItem> list)
		{
			long  fileSize = 0;
			
			for(FileItem tmpItem : list){
				if(tmpItem.isDirectory()){
					fileSize += mGlobal.getFileManager().getDirSize(tmpItem.getFile().getAbsolutePath());
			}
				else if(tmpItem.getFile().isFile()){
					fileSize += tmpItem.getFile().length();
				}
			}
			
			return fileSize;
		}
		
		/**
		 * Closes the archive stream in every case, including when extraction throws.
		 */
		private int unzip(File zippedFile, File destDir, String charsetName) throws IOException {
				InputStream is = new FileInputStream(zippedFile);
				
				try {
					return unzip(is, destDir, charsetName);
				} finally {
					is.close();
				}
		}

		/**
		 * Returns COMPRESSION_RETURN_CANCEL at once if already stopped; otherwise extracts entry
		 * by entry. The false argument makes the stream decode names with charsetName and ignore
		 * Unicode extra fields.
		 */
		private int unzip(InputStream is, File destDir, String charsetName) throws IOException {
				if (mStop) {
					return COMPRESSION_RETURN_CANCEL;
				} else {
					
					int nWritten;
					int bufCount = 0;

					byte[] buf = new byte[8192];
					ZipArchiveInputStream zis = new ZipArchiveInputStream(is, charsetName, false);
					ZipArchiveEntry entry;

					String name;
					File target;

					if (!destDir.exists()) {
						if (!destDir.mkdirs()) {
							zis.close();
							throw new IOException("Unable to create folder" + destDir);
						}
					}

					// The stop flag is tested once per entry, so a file already being written is
					// copied to its end before cancelling takes effect.
					while ((entry = zis.getNextZipEntry()) != null && !mStop) {
						name = entry.getName();
						target = new File(destDir, name);

						// Canonical paths are compared, so names such as ../x that resolve outside
						// destDir are skipped and not counted.
						if (!isWithinDir(destDir, target)) {
							debug("entry outside of folder : " + name);
							continue;
						}

						mFileCount++;

						updateFileName(name, mFileCount);

						if (entry.isDirectory()) { // 디렉토리 라면
							target.mkdirs();

							debug("dir  : " + name);
						
						} else {
							// Parent folders are created only when the name contains the platform
							// separator; failing to create them aborts the whole extraction.
							if (name.indexOf(File.separator) != -1) {
								File parentDir = target.getParentFile();
								if (!parentDir.exists()) {
									boolean bCreateDir = parentDir.mkdirs();
									if (!bCreateDir) {
										zis.close();
										throw new IOException("Unable to create folder" + target);
									}
								}
							}
							// createNewFile returns false when the target already exists, so the
							// old file is deleted through the file manager and created again.
							if(!target.createNewFile()){
								debug("createNewFile is faild : " + name);
								mGlobal.getFileManager().deleteTarget(target.getAbsolutePath());
								target.createNewFile();
							}
							// If the target still is not a regular file, this entry's data is
							// skipped.
							if(!target.isFile()) {
								debug("isFile is failed : " + name);
								continue;
							}
							
							BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(target));

							try {
								while (true) {
									nWritten = zis.read(buf);
								
									if (nWritten < 0)
										break;

									bos.write(buf, 0, nWritten);
									mUpdateSize += nWritten;
									// Progress is reported on buffers 0, 3, 6 and so on of this
									// call, limiting publish calls.
									if(bufCount%3==0)
										updateProgress(mUpdateSize);
									bufCount++;
								}
							} finally {
								bos.close();
							}

							debug("file : " + name);
							
							// Each extracted file is handed to a media scanner.
							new SingleMediaScanner(mGlobal, target.getAbsolutePath(), false);
							
						}
					}
					
					zis.close();
					return mStop ? COMPRESSION_RETURN_CANCEL : COMPRESSION_RETURN_SUCCESS;
				}
		}
		
		
		/**
		 * Creates or truncates destFile, adds each readable item in order, and stops at the first
		 * item that does not return success; unreadable items are skipped.
		 */
		private int zip (List<FileItem> fileList, File destFile, String charSetName, boolean includeSrc) throws IOException {
			int ret = COMPRESSION_RETURN_SUCCESS;
			
			if(!destFile.exists())
				destFile.createNewFile();
			
			FileOutputStream fos = new FileOutputStream(destFile);
			ZipArchiveOutputStream zos = new ZipArchiveOutputStream(fos);
			
			for(FileItem tmpItem : fileList){
				if(tmpItem.canRead()){
					ret = zip(tmpItem.getFile(), zos, charSetName, includeSrc);
					
					if(ret != COMPRESSION_RETURN_SUCCESS)
						break;
				}
			}
			
			zos.close();
			fos.close();
			
			return ret;
		}
		
	/**
	 * Walks src with an explicit stack, writing one entry per folder and file. With includeSrc,
	 * names start with src's own name, e.g. root /sdcard and src /sdcard/Docs give Docs/ and
	 * Docs/a.txt; without it, names are relative to src.
	 */
	private int zip(File src, ZipArchiveOutputStream zos, String charsetName, boolean includeSrc) throws IOException {
			if (mStop) {
				return COMPRESSION_RETURN_CANCEL;
			} else {
				int count, bufCount = 0;
				FileInputStream fis;
				File root;
				ZipArchiveEntry ze;
				File[] fs;
				zos.setEncoding(charsetName);
				byte[] buf = new byte[8192];
				Stack<File> stack = new Stack<File>();
				
				if (src.isDirectory()) { // 압축할 대상이 디렉토리이면 하위 구조 분석
					if (!includeSrc) {
						fs = src.listFiles();

						for (int index = 0; index < fs.length && !mStop; index++)
							stack.push(fs[index]);

						root = src;
					} else {
						stack.push(src);

						root = src.getParentFile();
					}
				} else { // 아니면 단순 추가
					stack.push(src);

					root = src.getParentFile();
				}

				File f;

				// When src is pushed whole, files always sit below every folder on the stack, so
				// all folder entries are written depth first before any file entry.
				while (!stack.isEmpty() && !mStop) {
					f = stack.pop();
					String name = toPath(root, f);

					if (f.isDirectory()) { // 디렉토리 라면 (파일이 아닐경우)
						debug("dir  : " + name);
					
						fs = f.listFiles(); // 하위 파일 다시 저장

						// 디렉토리는 스택 위에, 파일은 스택 아래에 저장
						for (int index = 0; fs != null && index < fs.length; index++)
							if (fs[index].isDirectory()) {
								stack.push(fs[index]);
							} else {
								stack.add(0, fs[index]);
							}

						ze = new ZipArchiveEntry(name);
						zos.putArchiveEntry(ze);
					} else { // 파일이면
						mFileCount++;
						updateFileName(name, mFileCount);
						
						debug("file : " + name);
						
						ze = new ZipArchiveEntry(name);
						zos.putArchiveEntry(ze);
						fis = new FileInputStream(f);

						// Stopping ends the copy mid-file; the partial entry is still closed
						// below.
						while ((count = fis.read(buf, 0, buf.length)) >= 0 && !mStop)
						{
							zos.write(buf, 0, count);
							mUpdateSize += count;
							if(bufCount%3==0)
								updateProgress(mUpdateSize);
							bufCount++;
						}
						
						fis.close();
					}
					
					// Closes the entry for folders and files alike; folder entries carry no data.
					zos.closeArchiveEntry();
				}
			
			
			return mStop ? COMPRESSION_RETURN_CANCEL : COMPRESSION_RETURN_SUCCESS;
			}
		}


		/**
		 * Appending a separator to the base keeps a sibling such as /data/out2 from counting as
		 * inside /data/out.
		 */
		private static boolean isWithinDir(File dir, File target) throws IOException {
			String base = dir.getCanonicalPath();
			String path = target.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		}

		/**
		 * Strips root's absolute path, switches to '/' separators, drops a leading slash and adds
		 * a trailing one for folders, e.g. root /sdcard and folder /sdcard/Docs give Docs/.
		 */
		private String toPath(File root, File dir) {
			String path = dir.getAbsolutePath();
			
			path = path.substring(root.getAbsolutePath().length());
			path = path.replace(File.separatorChar, '/');
			
			if (path.startsWith("/"))
				path = path.substring(1);
			
			if (dir.isDirectory())
				if (!path.endsWith("/"))
					path += "/";
			
			return path;
		}
	
		/**
		 * While true, debug prints entry names and skips to standard output.
		 */
		private static boolean debug = true;
		private static final int COMPRESSION_RETURN_SUCCESS = 0;
		private static final int COMPRESSION_RETURN_CANCEL = 1;
	private static void debug(String msg) {
			if (debug) System.out.println(msg);
		}
		
}
