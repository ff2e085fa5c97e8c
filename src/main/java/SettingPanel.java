/*
 * A Swing form that edits a Setting: a CubePanel preview on top, then rows for loading or clearing
 * a pattern file per cube face, cube, marker and model sizes, model file choice, translation,
 * rotation and shading mode. Marker actions hand the shared Setting, the selected face index and
 * the file path straight to CubePanel. The other fields live only in the widgets until getSetting
 * copies them out, and setSetting fills the widgets and preview from a Setting. markerPath and
 * modelPath remember the last chosen files so each chooser reopens in that folder.
 */
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

//セッティングパネル
public class SettingPanel extends JPanel {

    //CubePanel
    private CubePanel cubePanel;
    //マーカーのImageファイルのパス
    private String markerPath;
    //キューブサイズのテキスト
    private JTextField cubeSizeText;
    //マーカーサイズのテキスト
    private JTextField markerSizeText;
    //モデルのファイルパス
    private String modelPath;
    //モデルのファイルパスラベル
    private JLabel modelPathLabel;
    //モデルサイズのテキスト
    private JTextField modelSizeText;
    //モデル移動量のテキスト
    private JTextField translateTextX;
    private JTextField translateTextY;
    private JTextField translateTextZ;
    //モデル回転量のテキスト
    private JTextField rotateTextX;
    private JTextField rotateTextY;
    private JTextField rotateTextZ;
    //シェーディングモデルのコンボボックス
    private JComboBox shadeModelCombo;
    //セッティング情報
    private Setting setting;

    //コンストラクタ
    public SettingPanel(Setting s) {
        // The same Setting object is given to CubePanel and to the marker load and clear actions.
        setting = s;

        // While null, the file choosers open in their default directory.
        markerPath = null;
        modelPath = null;

        //CubePanelの作成
        cubePanel = new CubePanel(s);
        cubePanel.setPreferredSize(new Dimension(100, 100));

        JPanel p1 = new JPanel();
        p1.setLayout(new FlowLayout());
        p1.add(cubePanel);


        //マーカーのロード位置コンボボックス作成
        String[] markerComboData = {"TOP","BOTTOM","NORTH","SOUTH","EAST","WEST"};
        // The selected index 0 to 5 is passed as the marker slot index, so reordering these names
        // changes which slot each face name addresses.
        final JComboBox markerCombo = new JComboBox(markerComboData);

        JLabel markerLabel = new JLabel("のマーカーを");

        //マーカーロードボタンの作成とリスナーの登録
        JButton markerLoadButton = new JButton("ロード");
        markerLoadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser filechooser;
                
                //filechooserのディレクトリの設定
                if(markerPath == null) {
                  filechooser = new JFileChooser();
                }
                else {
                  // Opens in the folder of the last loaded pattern, e.g. /a/b/x.pat gives /a/b.
                  filechooser = new JFileChooser(markerPath.substring(0, markerPath.lastIndexOf(File.separatorChar)));
                }

                //ファイルフィルタの設定とfileChooserの表示
                filechooser.addChoosableFileFilter(new FileFilter() {
                    public boolean accept(File f) {
                        if(f.isDirectory()) {
                            return true;
                        }

                        String ext  = null;
                        String filename = f.getName();
                        int dotIndex    = filename.lastIndexOf( '.');

                        // Needs a dot that is neither first nor last: ".pat" and "a." are
                        // rejected, while "A.PAT" is accepted because the extension is lowercased.
                        if(dotIndex > 0 && dotIndex < filename.length()-1) {
                          ext = filename.substring(dotIndex+1).toLowerCase();
                          if(ext.equals("pat")) {
                            return true;
                          }
                          else {
                            return false;
                          }
                        }
                        return false;
                    }

                    public String getDescription() {
                        return "パターンファイル";
                    }
                });

                int selected = filechooser.showOpenDialog(null);
                if(selected == JFileChooser.APPROVE_OPTION) {
                    try {
                        String mp = filechooser.getSelectedFile().getAbsolutePath();

                        //パターンファイルの読み込み
                        if(mp != null) {
                            // Load first and record the path only after that, so a load that
                            // throws leaves the remembered folder unchanged; the catch prints the
                            // error and tells the user.
                            cubePanel.readImage(setting, markerCombo.getSelectedIndex(), mp);
                            markerPath = mp;
                        }
                        // Reached only when readImage returns normally; an exception jumps to the
                        // catch and skips the repaint.
                        cubePanel.redisplay();
                    }
                    catch(Exception x) {
                        // The trace goes to standard error and a modal dialog reports the failure.
                        x.printStackTrace();
                        JOptionPane.showMessageDialog(null, "パターンファイルを読み込めませんでした。", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });

        //マーカークリアボタンの作成とリスナー作成
        JButton markerClearButton = new JButton("クリア");
        markerClearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Acts on the face currently selected in the combo, not on the face last loaded.
                cubePanel.clearImage(setting, markerCombo.getSelectedIndex());
            }
        });

        JPanel p2 = new JPanel();
        p2.setLayout(new FlowLayout(FlowLayout.LEFT));
        p2.add(markerCombo);
        p2.add(markerLabel);
        p2.add(markerLoadButton);
        p2.add(markerClearButton);


        //キューブサイズの設定ラベル/テキストボックス
        JLabel cubeSizeLabel = new JLabel("キューブ(mm)");
        // These start values match the Setting constructor defaults.
        cubeSizeText = new JTextField("10", 4);
        //マーカーサイズの設定ラベル/テキストボックス
        JLabel markerSizeLabel = new JLabel("マーカー(mm)");
        markerSizeText = new JTextField("4.23", 4);

        
        JPanel p3 = new JPanel();
        p3.setLayout(new FlowLayout(FlowLayout.LEFT));
        p3.add(cubeSizeLabel);
        p3.add(cubeSizeText);
        p3.add(markerSizeLabel);
        p3.add(markerSizeText);


        modelPathLabel = new JLabel();

        //モデル選択ボタンの作成とリスナーの登録
        JButton modelButton = new JButton("モデルを選択");
        modelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser filechooser;

                //filechooserのディレクトリの設定
                if(modelPath == null) {
                  filechooser = new JFileChooser();
                }
                else {
                  // Same folder rule as the marker chooser, based on the last chosen model file.
                  filechooser = new JFileChooser(modelPath.substring(0, modelPath.lastIndexOf(File.separatorChar)));
                }

                //filechooserの表示
                int selected = filechooser.showOpenDialog(null);
                if(selected == JFileChooser.APPROVE_OPTION) {
                    File file = filechooser.getSelectedFile();
                    // The path stays in this panel until getSetting copies it; the label shows
                    // only the file name, e.g. /m/cube.obj shows cube.obj.
                    modelPath = file.getAbsolutePath();
                    modelPathLabel.setText(modelPath.substring(modelPath.lastIndexOf(File.separatorChar)+1));
                }
            }
        });

        JPanel p4 = new JPanel();
        p4.setLayout(new FlowLayout(FlowLayout.LEFT));
        p4.add(modelButton);
        p4.add(modelPathLabel);

        //モデルサイズの設定ラベル/テキストボックス
        JLabel modelSizeLabel = new JLabel("モデルサイズ(mm)");
        modelSizeText = new JTextField("10", 4);

        JPanel p5 = new JPanel();
        p5.setLayout(new FlowLayout(FlowLayout.LEFT));
        p5.add(modelSizeLabel);
        p5.add(modelSizeText);


        //移動量の設定ラベル/テキストボックス
        JLabel translateLabel = new JLabel("モデルの移動量(X,Y,Z)");
        translateTextX = new JTextField("0", 3);
        translateTextY = new JTextField("0", 3);
        translateTextZ = new JTextField("0", 3);

        JPanel p6 = new JPanel();
        p6.setLayout(new FlowLayout(FlowLayout.LEFT));
        p6.add(translateLabel);
        p6.add(translateTextX);
        p6.add(translateTextY);
        p6.add(translateTextZ);

        //回転量の設定ラベル/テキストボックス
        JLabel rotateLabel = new JLabel("モデルの回転量(X,Y,Z)");
        rotateTextX = new JTextField("0", 3);
        rotateTextY = new JTextField("0", 3);
        rotateTextZ = new JTextField("0", 3);

        JPanel p7 = new JPanel();
        p7.setLayout(new FlowLayout(FlowLayout.LEFT));
        p7.add(rotateLabel);
        p7.add(rotateTextX);
        p7.add(rotateTextY);
        p7.add(rotateTextZ);

        //シェーディングモデルの設定ラベル/コンボボックス
        JLabel shadeModelLabel = new JLabel("シェーディングモデル");
        String[] shadeModelComboData = {"スムーズ","フラット"};
        shadeModelCombo = new JComboBox(shadeModelComboData);

        JPanel p8 = new JPanel();
        p8.setLayout(new FlowLayout(FlowLayout.LEFT));
        p8.add(shadeModelLabel);
        p8.add(shadeModelCombo);


        // Rows are stacked top to bottom in the order they are added below.
        Box b0 = Box.createVerticalBox();

        //上で作成したパネルをBoxに追加していく
        b0.add(p1);
        b0.add(p2);
        b0.add(p3);
        b0.add(p4);
        b0.add(p5);
        b0.add(p6);
        b0.add(p7);
        b0.add(p8);


        //このパネル上に配置
        add(b0);
    }

    @Override
    public void addNotify() {
        // Only delegates to JPanel.
        super.addNotify();
    }

    public void redisplay() {
        // Delegates to the preview so callers outside the panel can repaint it.
        cubePanel.redisplay();
    }
    

    //セッティング内容の取り出し
    public void getSetting(Setting s) {
        // Fields are parsed and written one by one, so a bad entry throws NumberFormatException
        // after the earlier setters have already run; e.g. rotation X "1.5" fails Integer.parseInt
        // after sizes, model path and translations are stored. Marker paths are not written here.
        s.setCubeSize(Double.parseDouble(cubeSizeText.getText()));
        s.setMarkerSize(Double.parseDouble(markerSizeText.getText()));

        s.setModelPath(modelPath);
        s.setModelSize(Double.parseDouble(modelSizeText.getText()));
        s.setTranslateX(Integer.parseInt(translateTextX.getText()));
        s.setTranslateY(Integer.parseInt(translateTextY.getText()));
        s.setTranslateZ(Integer.parseInt(translateTextZ.getText()));
        s.setRotateX(Integer.parseInt(rotateTextX.getText()));
        s.setRotateY(Integer.parseInt(rotateTextY.getText()));
        s.setRotateZ(Integer.parseInt(rotateTextZ.getText()));
        // The combo holds only the two labels Setting.setShadeModel recognizes.
        s.setShadeModel((String)shadeModelCombo.getSelectedItem());
    }

    //セッティング内容の取り込み
    public void setSetting(Setting s) {
        // Each non-null slot is loaded into the preview and no clearImage call is made for null
        // ones; markerPath ends as the highest-index loaded path, so the next marker chooser opens
        // in that file's folder.
        for(int i=0; i < 6; i++) {
            String mp = s.getMarkerPath(i);

            if(mp != null) {
                cubePanel.readImage(s, i, mp);
                markerPath = mp;
            }
        }

        // Double.toString shows 10 as "10.0", so the field text can differ from the constructor's
        // "10" while parsing back to the same value.
        cubeSizeText.setText(Double.toString(s.getCubeSize()));
        markerSizeText.setText(Double.toString(s.getMarkerSize()));

        modelPath = s.getModelPath();

        // The label is updated only when the Setting holds a model path.
        if(modelPath != null) {
            modelPathLabel.setText(modelPath.substring(modelPath.lastIndexOf(File.separatorChar)+1));
        }
        modelSizeText.setText(Double.toString(s.getModelSize()));
        translateTextX.setText(Integer.toString(s.getTranslateX()));
        translateTextY.setText(Integer.toString(s.getTranslateY()));
        translateTextZ.setText(Integer.toString(s.getTranslateZ()));
        rotateTextX.setText(Integer.toString(s.getRotateX()));
        rotateTextY.setText(Integer.toString(s.getRotateY()));
        rotateTextZ.setText(Integer.toString(s.getRotateZ()));
        // Selects by label, which getShadeModel returns as one of the two combo entries.
        shadeModelCombo.setSelectedItem(s.getShadeModel());
    }
}
