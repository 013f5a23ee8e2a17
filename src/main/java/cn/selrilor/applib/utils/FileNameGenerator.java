/*
 * Turns a URL into a cache file name, which is the lowercase hex MD5 of the URL.
 */
package cn.selrilor.applib.utils;

/**
 * 根据url生成缓存文件名
 */
public class FileNameGenerator {
	public String generate(String url) {
		return MD5.encode(url);
	}
}
