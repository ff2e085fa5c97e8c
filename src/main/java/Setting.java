/*
 * Holds the serializable settings for the marker cube and the model shown on it: six marker image
 * paths, cube and marker sizes in mm, the model path and size, integer translation and rotation
 * per axis, and a shading mode. The constructor sets the defaults that SettingPanel's text fields
 * also start with. The shading mode is stored as an int but exchanged as its label, so callers
 * only ever see "スムーズ" or "フラット".
 */
import java.io.Serializable;

//セッティング情報
public class Setting implements Serializable {

    //マーカーのImageファイルのパス
    private String[] markerPath;
    //キューブのサイズ
    private double cubeSize;
    //マーカーのサイズ
    private double markerSize;
    //モデルのファイルパス
    private String modelPath;
    //モデルのサイズ
    private double modelSize;
    //モデルの移動量
    private int translateX;
    private int translateY;
    private int translateZ;
    //モデルの回転量
    private int rotateX;
    private int rotateY;
    private int rotateZ;
    //シェーディングモデル
    private int shadeModel;

    //コンストラクタ
    public Setting() {
        // One slot per cube face; SettingPanel uses the index of its face combo (TOP, BOTTOM,
        // NORTH, SOUTH, EAST, WEST) as the slot index.
        markerPath = new String[6];
        cubeSize = 10;
        markerSize = 4.23;
        modelPath = null;
        modelSize = 10;
        translateX = 0;
        translateY = 0;
        translateZ = 0;
        rotateX = 0;
        rotateY = 0;
        rotateZ = 0;
        shadeModel = 0;
        // A null slot means no marker is loaded there, which is what getMarkerCount relies on.
        for(int i=0; i < 6; i++) {
            markerPath[i] = null;
        }
    }

    //マーカーのImageファイルのパスの取得
    public String getMarkerPath(int idx) {
        // idx must be 0 to 5; any other index throws ArrayIndexOutOfBoundsException.
        return markerPath[idx];
    }

    //マーカーのImageファイルのパスの設定
    public void setMarkerPath(int idx, String val) {
        markerPath[idx] = val;
    }

    /**
     * Counts the non-null slots, so with only TOP and EAST loaded it returns 2.
     */
    public int getMarkerCount() {
        int n = 0;

        for(int i=0; i < 6; i++) {
            if(markerPath[i] != null) {
                n++;
            }
        }
        return n;
    }

    //キューブのサイズの取得
    public double getCubeSize() {
        return cubeSize;
    }

    //キューブのサイズの設定
    public void setCubeSize(double val) {
        this.cubeSize = val;
    }

    //マーカーのサイズの取得
    public double getMarkerSize() {
        return markerSize;
    }

    //マーカーのサイズの設定
    public void setMarkerSize(double val) {
        markerSize = val;
    }

    //モデルのファイルパスの取得
    public String getModelPath() {
        return modelPath;
    }

    //モデルのファイルパスの設定
    public void setModelPath(String val) {
        modelPath = val;
    }

    //モデルのサイズの取得
    public double getModelSize() {
        return modelSize;
    }

    //モデルのサイズの設定
    public void setModelSize(double val) {
        modelSize = val;
    }

    //モデルの移動量の取得
    public int getTranslateX() {
        return translateX;
    }

    //モデルの移動量の設定
    public void setTranslateX(int val) {
        translateX = val;
    }

    //モデルの移動量の取得
    public int getTranslateY() {
        return translateY;
    }

    //モデルの移動量の設定
    public void setTranslateY(int val) {
        translateY = val;
    }

    //モデルの移動量の取得
    public int getTranslateZ() {
        return translateZ;
    }

    //モデルの移動量の設定
    public void setTranslateZ(int val) {
        translateZ = val;
    }

    //モデルの回転量の取得
    public int getRotateX() {
        return rotateX;
    }

    //モデルの回転量の設定
    public void setRotateX(int val) {
        rotateX = val;
    }

    //モデルの回転量の取得
    public int getRotateY() {
        return rotateY;
    }

    //モデルの回転量の設定
    public void setRotateY(int val) {
        rotateY = val;
    }

    //モデルの回転量の取得
    public int getRotateZ() {
        return rotateZ;
    }

    //モデルの回転量の設定
    public void setRotateZ(int val) {
        rotateZ = val;
    }

    //シェーディングモデルの取得
    public String getShadeModel() {
        String val = "";

        // The setter and constructor only ever store 0 or 1, so one of these two branches always
        // supplies the label.
        if(shadeModel == 0) {
            val = "スムーズ";
        }
        else if(shadeModel == 1) {
            val = "フラット";
        }
        return val;
    }

    //シェーディングモデルの設定
    public void setShadeModel(String val) {
        // Compares by label text; a null argument throws NullPointerException, and an unknown
        // label leaves the current mode unchanged.
        if(val.equals("スムーズ")){
            shadeModel = 0;
        }
        else if(val.equals("フラット")){
            shadeModel = 1;
        }
    }

}
