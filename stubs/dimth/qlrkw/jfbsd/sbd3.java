// Stand-in for an outside SDK that the launcher calls once at start: it does nothing.
package dimth.qlrkw.jfbsd;

import android.content.Context;

public class sbd3 {
	public static void s1(Context context) {
	}
}
