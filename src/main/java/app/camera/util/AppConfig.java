/*
 * Creates one shared instance on the first getInstance call; any caller can read or overwrite its
 * three public strings.
 */
package app.camera.util;

/**
 * アプリ全体で共有する変数を保持。
 */
public class AppConfig {

    // インスタンス
    public static AppConfig instance = null;
    //インスタンス生成メソッド
    public static AppConfig getInstance() {
        //インスタンスが生成されていない場合は生成
        if(instance ==null) {
            instance = new AppConfig();
        }
        return(instance);
    }

    public String kiyakuVersion;
    public String kiyakuPath;
    public String kiyakuText;

}
