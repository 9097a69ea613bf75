/*
 * Serves read-only files from the share folder under the app cache to other apps through content
 * URIs. dir locates and creates that folder, and fileOf maps a URI's last path segment to a plain
 * file inside it. openFile and query build on fileOf, while getType works from the name alone. The
 * write methods update, delete and insert do nothing.
 */
package com.velsatia.ttalk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 共享文件提供器
 * 对外提供缓存共享目录中的文件
 */
public class ShareProvider extends ContentProvider {

  /** 内容提供器授权名 */
  static final String AUTH = "com.velsatia.ttalk.share";

  /**
   * 获取共享目录
   * @param cxt 上下文
   * @return 共享目录
   */
  static File dir(Context cxt) {
    // The result of mkdirs is not checked, so a folder that cannot be created only shows up later
    // as a file-not-found.
    File dir = new File(cxt.getCacheDir(), "share"); // 缓存目录下的share子目录
    dir.mkdirs(); // 递归创建
    return dir;
  }

  /** 创建内容提供器，总是成功 */
  @Override
  public boolean onCreate() {
    return true;
  }

  /**
   * 通过URI解析获取待共享的文件
   * @param uri 资源URI
   * @return 文件
   * @throws FileNotFoundException 文件未找到异常
   */
  File fileOf(Uri uri) throws FileNotFoundException {
    String path = uri.getLastPathSegment(); // 路径末尾段
    // Rejecting slashes and a leading dot keeps the name a single entry inside the share folder,
    // so a name such as ".." cannot point to another path.
    if (path == null || path.contains("/") || path.startsWith(".")) // 若路径为空、包含子目录或是隐藏文件
      throw new FileNotFoundException(); // 认为是文件未找到异常
    File file = new File(dir(getContext()), path); // 构建对应分享目录的文件对象
    if (! file.isFile()) // 若该文件不是普通文件（可能不存在或是一个目录）
      throw new FileNotFoundException(); // 认为是文件不存在
    return file;
  }

  /**
   * 获取MIME类型
   * @param name 名称
   * @return 类型
   */
  static String mime(String name) {
    int i = name.lastIndexOf('.'); // 点号位置
    // Example: "Notes.TXT" gives the extension "txt", while a name with no dot gives an empty
    // extension.
    String ext = i < 0 ? "" : (name.substring(i + 1).toLowerCase()); // 扩展名部分
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext); // 根据扩展名解析MIME类型
    return type == null ? "application/octet-stream" : type; // 返回MIME类型字符串，默认为二进制流
  }

  /**
   * 获取URI对应的数据类型
   * @param uri 资源定位符
   * @return 数据类型
   */
  @Override
  public String getType(Uri uri) {
    // The type comes from the name alone, without checking that the file exists. A null segment
    // becomes the text "null", which has no dot.
    return mime(String.valueOf(uri.getLastPathSegment())); // 获取MIME类型字符串
  }

  /**
   * 打开文件
   * @param uri 资源定位符
   * @param mode 打开模式
   * @return 文件读取描述符
   * @throws FileNotFoundException 文件未找到异常
   */
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file = fileOf(uri);
    // The mode argument is ignored, so callers always get a read-only descriptor. A bad name
    // throws from fileOf before anything is opened.
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY); // 只读方式打开共享文件
  }

  /** 以下方法与该提供器实际业务无关，依据接口定义是修改、删除、插入，故这里置空 */
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0; // 空操作
  }
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0; // 空操作
  }
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null; // 空操作
  }
  /** 查询时返回文件名与文件大小 */
  @Override
  public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
    try {
      File f = fileOf(uri); // 获取共享文件
      MatrixCursor c = new MatrixCursor(new String[] { // 新建一个矩阵游标，列名分别为文件名和文件大小
              OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
      });
      c.addRow(new Object[] { f.getName(), f.length() }); // 添加一行，内容为文件名+文件大小
      return c;
    } catch (Exception e) { // 解析文件有关的异常（不存在/非普通文件）
      return null; // 查询失败时返回空
    }
  }

}
