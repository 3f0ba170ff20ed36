/*
 * Holds the raw script bytes that loadScript reads through ResourceReader, plus two fixed string
 * arrays; scriptBytes stays null until loadScript runs.
 */
package app.script;

import app.resource.ResourceReader;

/**
 * 脚本资源与代码所用的字符串
 */
public final class ScriptResources {
	/**
	 * script.bin文件的字节数组
	 */
	public static byte[] scriptBytes;
	public static String[] stringsBlockOne = { "人", "在", "江", "湖", "漂", "，",
			"哪", "能", "不", "挨", "刀" };
	public static String[] stringsBlockTwo = { "大", "虾", "请", "从", "头", "再",
			"来" };

	public final static void loadScript() {
		scriptBytes = ResourceReader.readResource("/res/script.bin");
	}
}
