/*
 * Reads and writes plain text on the system clipboard through a ClipboardManager cached by Init().
 * Until Init() runs, getString returns "" and setString does nothing.
 */
package com.lanveria.engine.device;

import android.content.ClipData;
import android.content.ClipData.Item;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardImpl {
	
	private static ClipboardManager clipboard = null;

	public static void Init() {
		clipboard = (ClipboardManager) Device.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
	}

	public static String getString() {
		String str = "";
		if (clipboard != null) {
			ClipData clip = clipboard.getPrimaryClip();
			if (clip != null && clip.getItemCount() > 0) {
				Item item = clip.getItemAt(0);
				// Any Throwable from reading the first item's text is swallowed, leaving the
				// empty-string result.
				try {
					CharSequence cs = item.getText();
					if (cs != null) {
						str = cs.toString();
					}
				} catch (Throwable e) {
					
				}
			}
		}
		return str;
	}
	
	public static void setString(String str) {
		if (clipboard != null) {
			ClipData clip = ClipData.newPlainText("", str);
			clipboard.setPrimaryClip(clip);
		}
	}
}
