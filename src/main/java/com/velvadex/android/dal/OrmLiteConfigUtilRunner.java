/*
 * Command-line entry point that has ORMLite write its table configuration file,
 * ormlite_config.txt.
 */
package com.velvadex.android.dal;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class OrmLiteConfigUtilRunner extends OrmLiteConfigUtil {
    public static void main(String[] args) throws Exception {
        OrmLiteConfigUtil.writeConfigFile("ormlite_config.txt");
    }
}
