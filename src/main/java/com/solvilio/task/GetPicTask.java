/*
 * Downloads images over HTTP on background threads and hands each result to a callback, passing
 * null on failure. downloadPic decodes the response straight into a Drawable. savePic keeps the
 * bytes in a file under PIC_DIR named from the address, downloads only when that file is missing,
 * then scales the file into a Bitmap with ImageOper. Both open their streams through fetch, and
 * callers share one lazily created instance.
 */
package com.solvilio.task;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.solvilio.util.ImageOper;
import com.solvilio.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetPicTask {
	/**
	 * Built on the first getInstance call; the synchronized accessor stops concurrent first calls
	 * from creating two.
	 */
	private static GetPicTask instance = null;
	private static final File PIC_DIR = new File(Environment
			.getExternalStorageDirectory() + "/ycss");

	public interface Callback {
		public void callback(Drawable d);
	}

	public interface PicCallback {
		public void callback(Bitmap bm);
	}

	/**
	 * 私有构造方法，保证只有一个实例
	 */
	private GetPicTask() {

	}

	public synchronized static GetPicTask getInstance() {
		if (instance == null) {
			instance = new GetPicTask();
		}
		return instance;
	}

	/**
	 * 下载图片并转换为drawable,然后调用回调函数中的方法
	 * 
	 * @param picPath
	 *            图片地址
	 * @param callback
	 *            回调
	 */
	public void downloadPic(final String picPath, final Callback callback) {
		// Each call starts its own thread, so the callback runs there, not on the caller's thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					InputStream is = GetPicTask.this.fetch(picPath);
					if (is == null) {
						// Sends a missing stream into the catch below, so the caller gets null as
						// for any other failure.
						throw new RuntimeException("stream is null");
					} else {
						Drawable d = Drawable.createFromStream(is, "src");
						is.close();
						callback.callback(d);
					}
				} catch (Exception e) {
					e.printStackTrace();
					callback.callback(null);
				}
			}
		};
		thread.start();
	}

	/**
	 * 保存有合适大小的文件到指定路径
	 * 
	 * @param picPath
	 *            图片路径
	 * @param callback
	 *            回调
	 * @param wid
	 *            宽
	 * @param hight
	 *            高
	 */
	public void savePic(final String picPath, final PicCallback callback,
			final int wid, final int hight) {
		// The name depends only on the address, so calls with different wid and hight reuse one
		// cached file and differ only in the thumbnail.
		final String picName = Utils.md5Sign(picPath);
		final File file = new File(PIC_DIR + "/" + picName);
		System.out.println("path-----" +file.getPath());
		// On a cache hit no thread starts: the thumbnail is built and the callback runs before
		// savePic returns.
		if (file.exists() && file.isFile()) {
			if (callback != null) {

				try {
					Bitmap bm = ImageOper.createBitmapThumbnail(file.getPath(), wid, hight);
					callback.callback(bm);
				} catch (Exception e) {
					e.printStackTrace();
					callback.callback(null);
				}
			}
		} else {
			if (!file.getParentFile().exists()
					|| !file.getParentFile().isDirectory()) {
				file.getParentFile().mkdirs();
			}
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						InputStream is = GetPicTask.this.fetch(picPath);
						if (is != null) {
							BufferedInputStream bis = new BufferedInputStream(is);
							FileOutputStream fos = new FileOutputStream(file);
							byte[] buf = new byte[8192];// 读取数据大小
							while (true) {
								int size = bis.read(buf);
								if (size == -1)// 数据流读取完毕后关闭流
								{
									break;
								}
								fos.write(buf, 0, size);// 输入到文件
							}
							fos.close();
							bis.close();
							is.close();
							if (callback != null) {
								Bitmap bm = ImageOper.createBitmapThumbnail(file.getPath(),
										wid, hight);
								callback.callback(bm);
							}
						} else {
							if (callback != null) {
								callback.callback(null);
							}
						}
					} catch (Exception e) {
						file.delete();// 下载中断的残缺文件不留作缓存
						if (callback != null) {
							callback.callback(null);
						}
					}
				}
			};
			thread.start();
		}
	}

	/**
	 * 根据网络地址获取输入流
	 * 
	 * @param urlString
	 */
	public InputStream fetch(String urlString) throws Exception {
		// Throws when the address is malformed or the connection fails; the caller owns the
		// returned stream and must close it.
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		InputStream is = conn.getInputStream();
		return is;
	}
}
