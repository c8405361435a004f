// Stand-in for the APK expansion zip library's APKExpansionSupport: finds the expansion files
// main.<version>.<package>.obb and patch.<version>.<package>.obb in the external storage's Android/obb/<package>.
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class APKExpansionSupport
{
	public static String[] getAPKExpansionFiles(Context ctx, int mainVersion, int patchVersion)
	{
		String packageName = ctx.getPackageName();
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
		ArrayList<String> files = new ArrayList<String>();
		File main = new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
		if (main.isFile())
		{
			files.add(main.getPath());
		}
		File patch = new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb");
		if (patch.isFile())
		{
			files.add(patch.getPath());
		}
		return files.toArray(new String[files.size()]);
	}
}
