/*
 * Resolves a string resource by its lowercased name, falling back to the name as given.
 * "Share_Title" is looked up as share_title and, if absent, returned as "Share_Title"; null or
 * empty input gives null.
 */
package com.lordavia.watermark.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

public class ResourceUtil {
    /**
     * @Description 根据资源元素名称获取资源元素值, 找不到时返回名称本身
     */
    public static final String getStringByName(Context context, String name) {
        String ret = null;
        if (TextUtils.isEmpty(name)) {
            ret = null;
        } else {
            ret = name;
            int resId = context.getResources().getIdentifier(name.toLowerCase(), "string", context.getPackageName());
            if (resId !=0 ) {
                try {

                    ret = context.getResources().getString(resId);
                } catch (Resources.NotFoundException ex) {
                    // fall back to the name itself
                }
            }

        }

        return ret;
    }
}
