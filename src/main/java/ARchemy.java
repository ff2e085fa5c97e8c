/*
 * Builds a Swing window with an AR display panel next to a settings column for cubes and one
 * light, and lets the user open and save still images, serialize settings, or switch to camera
 * capture. The constructor wires the menus, tabs and buttons around two shared lists, `setting`
 * and `light`, which are passed to the DisplayPanel constructor. Values typed into the tabs and
 * light controls reach those lists only when the apply button or a save copies them through
 * SettingPanel.getSetting and getLight. Loading goes the other way, through setSetting and
 * setLight. Movie mode first gathers JMF capture devices that offer a video format, then a dialog
 * picks device, format and frame rate before DisplayPanel.changeModeToMovie is called.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.jogamp.opengl.GL2;

import kGLModel.KGLLight;

/**
 * The class itself is a JFrame with an empty title, but every component goes into the separate
 * `frame` field, which is the window that is shown, resized and closed.
 */
public class ARchemy extends JFrame {

	// ---------------------------------------------------------
	// OBJECT & PARAMETER DEFINITION
	// ---------------------------------------------------------

	// ◆インスタンス
	private JFrame frame;
	/**
	 * Kept as a field because the mode handlers toggle it: Still mode enables it, and accepting a
	 * capture format disables it.
	 */
	private JMenuItem fileMenuItem01;
	/**
	 * Disabled until a settings path is known, which happens after a successful load or save.
	 */
	private JMenuItem fileMenuItem04;
	/**
	 * Held so the movie dialog's cancel, close and unsupported-format paths can doClick it to
	 * return the UI to Still mode.
	 */
	private JRadioButtonMenuItem radioButtonMenuItem01;

	// ◆表示系
	private DisplayPanel displayPanel;
	/**
	 * Raster of the most recently opened still image; a fresh one replaces it on each successful
	 * Open Image.
	 */
	private MyGLNyARRasterStill img = null;
	/**
	 * Absolute path of the last opened image; its parent directory becomes the starting folder of
	 * the next open dialog.
	 */
	private String imgPath = null;
	/**
	 * Current display size in pixels, replaced by the opened image size or the chosen capture
	 * format size; frame sizing and Save Image both read it.
	 */
	private int displayPanel_w = 320;
	private int displayPanel_h = 240;

	// ◆設定系
	private String settingPath = null;
	/**
	 * Shows only the file name of the current settings path, after the last separator.
	 */
	private JLabel settingPathLabel;
	private JButton cubeAddButton;
	private JButton cubeRemoveButton;
	private JTabbedPane settingTabbedPane;
	/**
	 * Width of the settings column and the minimum content height; the frame height is the larger
	 * of this and the display height.
	 */
	private int other_w = 400;
	private int other_h = 620;

	// ◆設定群
	private int settingTabbedPane_max = 10;
	private int settingTabbedPane_min = 1;
	/**
	 * One Setting per cube tab, in tab order; index i must match tab i, because the apply and save
	 * loops pair them with getComponentAt(i).
	 */
	private LinkedList<Setting> setting = new LinkedList<Setting>();
	/**
	 * Only element 0 is read from and written back by the light controls.
	 */
	private LinkedList<KGLLight> light = new LinkedList<KGLLight>();

	// ◆光源設定
	private JComboBox lightPositionComboX;
	private JComboBox lightPositionComboY;
	private JComboBox lightPositionComboZ;
	private JTextField lightColorTextR;
	private JTextField lightColorTextG;
	private JTextField lightColorTextB;

	// ◆動画取り込み設定用
	private LinkedList<CaptureDeviceInfo> deviceList = new LinkedList<CaptureDeviceInfo>();
	private JComboBox deviceCombo;
	/**
	 * VideoFormats of the selected device, in the same order as the format combo entries, so a
	 * combo index selects its format here.
	 */
	private LinkedList<VideoFormat> videoFormat = new LinkedList<VideoFormat>();
	private JComboBox formatCombo;
	/**
	 * Display strings for the format combo, cleared and refilled by changeDevice.
	 */
	private Vector<String> formatComboData = new Vector<String>();
	private JTextField frameRateText;

	// ---------------------------------------------------------
	// GUI DEFINITION
	// ---------------------------------------------------------

	public ARchemy() {
		super("");
		frame = new JFrame("ARchemy");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// ファイルメニュー
		JMenuBar menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);
		JMenu fileMenu = new JMenu("File");
		fileMenuItem01 = new JMenuItem("Open Image...");
		fileMenuItem01.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// 画像ファイルを選択する
				JFileChooser filechooser;
				// imgPath is absolute, so cutting at its last separator yields the parent
				// directory for the chooser.
				if(imgPath == null){
					// 選択ディレクトリ設定なし
					filechooser = new JFileChooser();
				}else{
					// 選択ディレクトリ設定あり
					filechooser = new JFileChooser(imgPath.substring(0, imgPath.lastIndexOf(File.separatorChar)));
				}
				int selected = filechooser.showOpenDialog(null);
				if (selected == JFileChooser.APPROVE_OPTION) {
					File file = filechooser.getSelectedFile();
					// 画像読み込み
					BufferedImage bi = null;
			        // ImageIO.read returns null when no reader accepts the file, and exceptions
			        // are only printed; in both cases bi stays null and nothing below changes.
			        try {
			            bi = ImageIO.read(file);
			        } catch (Exception x) {
			            x.printStackTrace();
			        }
			        if (bi == null) return;

			        // DisplayPanelのサイズを変更する
					displayPanel_w = bi.getWidth();
					displayPanel_h = bi.getHeight();
					displayPanel.setPreferredSize(new java.awt.Dimension(displayPanel_w, displayPanel_h));
					displayPanel.setMaximumSize(new java.awt.Dimension(displayPanel_w, displayPanel_h));

					// フレームを再描画する
					Insets insets = frame.getInsets();
					// Width adds the display and settings widths; height takes the larger one.
					// Example: a 640x480 image gives insets+1040 by insets+620, because 480 < 620.
					frame.setSize(
							insets.left + displayPanel_w + other_w + insets.right,
							insets.top + (displayPanel_h > other_h ? displayPanel_h : other_h) + insets.bottom);

					// ストックとtextの再設定
					img = new MyGLNyARRasterStill();
					img.setBuffer(bi, false);
					imgPath = filechooser.getSelectedFile().getAbsolutePath();

					// 背景を再設定する
					displayPanel.changeBG(displayPanel_w, displayPanel_h, img);
				}
			}
		});

		JMenuItem fileMenuItem02 = new JMenuItem("Save Image...");
		fileMenuItem02.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// 画像ファイルに保存する
				JFileChooser filechooser = new JFileChooser();
				int selected = filechooser.showSaveDialog(null);
				if (selected == JFileChooser.APPROVE_OPTION) {
					File file = filechooser.getSelectedFile();
					// 拡張子を取得する
					String s_file = file.getName();
					String s_format = s_file.substring(s_file.lastIndexOf('.')+1).toLowerCase();
					// 画像データをbiに入れる
					ByteBuffer buffer = ByteBuffer.allocate(displayPanel_w * displayPanel_h * 3);
					displayPanel.readPixels(buffer);
					BufferedImage bi = new BufferedImage(displayPanel_w, displayPanel_h, BufferedImage.TYPE_INT_RGB);
					byte [] ar_i = buffer.array();
					int [] ar_o = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
					int idx_i = 0;
					int o_y = 0;
					int rgb;
					for (int i_y = displayPanel_h -1; i_y >= 0; i_y--) {
						for(int i_x = 0; i_x < displayPanel_w * 3; i_x+=3){
							idx_i = displayPanel_w * 3 * i_y + i_x;
							// Packs three bytes into 0xRRGGBB; the & 0xff stops sign extension, so
							// byte -1 contributes 255 rather than setting high bits.
							rgb = ((ar_i[idx_i+0] & 0xff) << 16) | ((ar_i[idx_i+1] & 0xff) << 8) | (ar_i[idx_i+2] & 0xff);
							bi.setRGB(i_x / 3, o_y, rgb);
						}
						o_y++;
					}
					// 画像データを出力する
			        try {
						ImageIO.write(bi, s_format, file);
					} catch (Exception x) {
						x.printStackTrace();
					}
				}
			}
		});

		JMenuItem fileMenuItem03 = new JMenuItem("Load Setting...");
		fileMenuItem03.addActionListener(new ActionListener() {
			@SuppressWarnings("unchecked")
			public void actionPerformed(ActionEvent e) {
				// 設定を読み込む(Objectを読み込むのでわりと危険)
				JFileChooser filechooser;
				if(settingPath == null){ // 選択ディレクトリ設定なし
					filechooser = new JFileChooser();
				}else{ // 選択ディレクトリ設定あり
					filechooser = new JFileChooser(settingPath.substring(0, settingPath.lastIndexOf(File.separatorChar)));
				}
				int selected = filechooser.showOpenDialog(null);
				if (selected == JFileChooser.APPROVE_OPTION) {
					// Try-with-resources closes both streams whether the read succeeds or throws.
					try(FileInputStream fs = new FileInputStream(filechooser.getSelectedFile());
						ObjectInputStream os = new ObjectInputStream(fs)){
						LinkedList<Setting> settingList = (LinkedList<Setting>)os.readObject();
						LinkedList<KGLLight> lightList = (LinkedList<KGLLight>)os.readObject();
						// 設定保持
						setting.clear();
						settingTabbedPane.removeAll();
						int i = 0;
						for(Setting o : settingList){
							setting.add(o);
							// Tab titles are 1-based; each panel is built from its Setting, then
							// setSetting is applied again to the component fetched back at the
							// same index.
							settingTabbedPane.addTab(Integer.toString(i+1), new SettingPanel(o));
							SettingPanel sp = (SettingPanel)settingTabbedPane.getComponentAt(i);
							sp.setSetting(o);
							i++;
						}
						// Buttonの設定
						int cnt = settingTabbedPane.getTabCount();
						if(cnt < settingTabbedPane_max) cubeAddButton.setEnabled(true);
						else cubeAddButton.setEnabled(false);
						if(cnt > settingTabbedPane_min)	cubeRemoveButton.setEnabled(true);
						else cubeRemoveButton.setEnabled(false);
						// 設定反映
						settingTabbedPane.setSelectedIndex(0);
						// 光源保持
						light.clear();
						// Every loaded light is pushed into the controls, so with several lights
						// the last one is what they show, while getLight writes back only into
						// element 0.
						for(KGLLight o : lightList){
							light.add(o);
							setLight(o);
						}
						// ここまで来たらloadに成功しているはずなのでストックする
						settingPath = filechooser.getSelectedFile().getAbsolutePath();
						settingPathLabel.setText(settingPath.substring(settingPath.lastIndexOf(File.separatorChar) +1));
						fileMenuItem04.setEnabled(true);
					}catch(Exception x){
						x.printStackTrace();
						JOptionPane.showMessageDialog(null, "設定ファイルを読み込めませんでした。", "Error", JOptionPane.ERROR_MESSAGE);
			        }
				}
			}
		});

		fileMenuItem04 = new JMenuItem("Save Setting");
		fileMenuItem04.setEnabled(false);
		fileMenuItem04.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(settingPath != null){
					// 設定ファイルに保存(Saveなので現在のsettingPathに上書き保存)
					saveSetting(new File(settingPath));
				}
			}
		});

		// 設定を保存
		JMenuItem fileMenuItem05 = new JMenuItem("Save Setting AS...");
		fileMenuItem05.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser filechooser = new JFileChooser();
				int selected = filechooser.showSaveDialog(null);
				if (selected == JFileChooser.APPROVE_OPTION) {
					File file = filechooser.getSelectedFile();
					// The default button is Cancel; showOptionDialog returns the chosen index, and
					// OK at index 0 equals OK_OPTION, so closing the dialog (-1) or choosing
					// Cancel (1) skips the save.
					if(file.exists()){ // ファイルが存在するので警告ダイアログを投げる
						Object[] options = {"OK", "Cancel"};
				        int select = JOptionPane.showOptionDialog(frame,
				            	"\"" + file.getName() + "\"はすでに存在します。置き換えてもよろしいですか？",
				                "Warning",
				                JOptionPane.OK_CANCEL_OPTION,
				                JOptionPane.WARNING_MESSAGE,
				                null,
				                options,
				                options[1]);
				        if(select == JOptionPane.OK_OPTION) saveSetting(file);
					}else{ // ファイルが存在しないので普通に保存
						saveSetting(file);
					}
				}
			}
		});

		JMenuItem fileMenuItem06 = new JMenuItem("Quit");
		fileMenuItem06.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		menuBar.add(fileMenu);
		fileMenu.add(fileMenuItem01); // 画像を読み込み
		fileMenu.add(fileMenuItem02); // 画像を保存
		fileMenu.addSeparator();
		fileMenu.add(fileMenuItem03); // 設定を読み込み
		fileMenu.add(fileMenuItem04); // 設定を上書き保存
		fileMenu.add(fileMenuItem05); // 設定を別名保存
		fileMenu.add(fileMenuItem06); // 終了

		// モードメニュー
		JMenu modeMenu = new JMenu("Mode");
		// Returning to Still re-enables Open Image, which was disabled when a capture format was
		// accepted.
		radioButtonMenuItem01 = new JRadioButtonMenuItem("Still",true);
		radioButtonMenuItem01.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fileMenuItem01.setEnabled(true);
				displayPanel.changeModeToStill();
			}
		});
		JRadioButtonMenuItem radioButtonMenuItem02 = new JRadioButtonMenuItem("Movie",false);
		radioButtonMenuItem02.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The main frame stays disabled while the device dialog is open; every exit path
				// of changeModeToMovie and its dialog enables it again.
				frame.setEnabled(false);
				changeModeToMovie();
			}
		});
		// The group makes the two modes exclusive, so doClick on Still also deselects Movie.
		ButtonGroup buttonGroup01 = new ButtonGroup();
		buttonGroup01.add(radioButtonMenuItem01);
		buttonGroup01.add(radioButtonMenuItem02);
		menuBar.add(modeMenu);
		modeMenu.add(radioButtonMenuItem01);
		modeMenu.add(radioButtonMenuItem02);

		// ---------------------------------------------------------
		// 設定ＧＵＩ
		// ---------------------------------------------------------

		// ◆表示パネル
		displayPanel = new DisplayPanel(displayPanel_w, displayPanel_h, setting, light);
		displayPanel.setPreferredSize(new java.awt.Dimension(displayPanel_w, displayPanel_h));
		displayPanel.setMaximumSize(new java.awt.Dimension(displayPanel_w, displayPanel_h));
		// Glue above and below centres the display panel vertically in the frame.
		Box b00 = Box.createVerticalBox();
		b00.add(Box.createVerticalGlue());
		b00.add(displayPanel);
		b00.add(Box.createVerticalGlue());

		// ◆設定読み込み時にパスを表示するLabel
		settingPathLabel = new JLabel("");
		settingPathLabel.setPreferredSize(new java.awt.Dimension(other_w, 30));
		Box b01 = Box.createHorizontalBox();
		b01.add(settingPathLabel);

		// ◆キューブタブ操作用ボタン
		cubeAddButton = new JButton("新規キューブを追加");
		// A new Setting is appended and its tab is titled with the new list size and selected;
		// going from 3 tabs creates tab "4".
		cubeAddButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setting.add(new Setting());
				settingTabbedPane.addTab(Integer.toString(setting.size()), new SettingPanel(setting.getLast()));
				int cnt = settingTabbedPane.getTabCount();
				settingTabbedPane.setSelectedIndex(cnt-1);
				if(cnt >= settingTabbedPane_max) cubeAddButton.setEnabled(false);
				if(cnt > settingTabbedPane_min) cubeRemoveButton.setEnabled(true);
			}
		});
		cubeRemoveButton = new JButton("現在のキューブを削除");
		cubeRemoveButton.setEnabled(false);
		cubeRemoveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The Setting and the tab are removed at the same index to keep indices paired,
				// then all titles are renumbered; removing tab 2 of 3 retitles the old "3" as "2".
				int idx = settingTabbedPane.getSelectedIndex();
				setting.remove(idx);
				settingTabbedPane.remove(idx);
				int cnt = settingTabbedPane.getTabCount();
				for(int i = 0; i < cnt; i++){
					settingTabbedPane.setTitleAt(i, Integer.toString(i+1));
				}
				if(cnt < settingTabbedPane_max) cubeAddButton.setEnabled(true);
				if(cnt <= settingTabbedPane_min) cubeRemoveButton.setEnabled(false);
			}
		});
		Box b02 = Box.createHorizontalBox();
		b02.add(cubeAddButton);
		b02.add(cubeRemoveButton);

		// ◆キューブ設定用タブ生成(対応)
		settingTabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		settingTabbedPane.setMaximumSize(new java.awt.Dimension(other_w, 0));
		// Creates the minimum number of tabs, one here, each backed by a new Setting.
		for (int i = 0; i < settingTabbedPane_min; i++){
			setting.add(new Setting());
			settingTabbedPane.addTab(Integer.toString(i+1), new SettingPanel(setting.getLast()));
		}
		settingTabbedPane.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				// The selected component is null when the pane has no tabs, hence the check.
				SettingPanel sp = (SettingPanel)settingTabbedPane.getSelectedComponent();
				if(sp != null) sp.redisplay();
			}
		});

		// ◆光源位置設定Panel
		// 位置指定用セレクタ(X,Y,Z)
		JLabel lightPositionLabel = new JLabel("光源の位置");
		// These item strings are the exact literals that getLight and setLight compare against, so
		// any change must be made in all three places.
		String[] lightPositionComboDataX = {"右","中央","左"};
		lightPositionComboX = new JComboBox(lightPositionComboDataX);
		String[] lightPositionComboDataY = {"奥","中央","手前"};
		lightPositionComboY = new JComboBox(lightPositionComboDataY);
		String[] lightPositionComboDataZ = {"上","中央","下"};
		lightPositionComboZ = new JComboBox(lightPositionComboDataZ);
		// Panelへの切り貼り
		JPanel p04 = new JPanel();
		p04.setMaximumSize(new java.awt.Dimension(other_w, 0));
		p04.setLayout(new FlowLayout(FlowLayout.LEFT));
		p04.add(lightPositionLabel);
		p04.add(lightPositionComboX);
		p04.add(lightPositionComboY);
		p04.add(lightPositionComboZ);

		// ◆光源カラー設定Panel
		// 色指定用テキストフィールド
		JLabel lightColorLabel = new JLabel("光源の色(R,G,B)");
		lightColorTextR = new JTextField("",3);
		lightColorTextG = new JTextField("",3);
		lightColorTextB = new JTextField("",3);
		// Panelへの切り貼り
		JPanel p05 = new JPanel();
		p05.setMaximumSize(new java.awt.Dimension(other_w, 0));
		p05.setLayout(new FlowLayout(FlowLayout.LEFT));
		p05.add(lightColorLabel);
		p05.add(lightColorTextR);
		p05.add(lightColorTextG);
		p05.add(lightColorTextB);
		// 初期光源(16384 = GL_LIGHT0)
		light.add(new KGLLight(GL2.GL_LIGHT0, 0,0,1, 0.8f,0.8f,0.8f));
		setLight(light.getLast());

		// ◆位置・カラー反映ボタン
		JButton button1 = new JButton("設定を反映させる");
		button1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// キューブの反映
				int i = 0;
				// Holding each list's monitor while copying means code that synchronizes on the
				// same list cannot see it half-updated.
				synchronized(setting){
					for (Setting s : setting) {
						SettingPanel sp = (SettingPanel)settingTabbedPane.getComponentAt(i);
						// Copies the panel's current values into the Setting at the same index.
						sp.getSetting(s);
						i++;
					}
				}
				// 光源データの反映
				synchronized(light){
					// Only the first light receives the control values.
					getLight(light.get(0));
				}
				// 反映
				displayPanel.reflectSetting();
			}
		});
		Box b06 = Box.createHorizontalBox();
		b06.add(button1);

		// ◆GUI集約
		Box b99 = Box.createVerticalBox();
		b99.add(b01);
		b99.add(b02);
		b99.add(settingTabbedPane);
		b99.add(p04);
		b99.add(p05);
		b99.add(b06);
		b99.add(Box.createVerticalGlue());

		// The display sits in the centre and the settings column at the line end.
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(b00, BorderLayout.CENTER);
		frame.getContentPane().add(b99, BorderLayout.LINE_END);
		// Insets are read after the frame is shown, because a frame that is not yet displayable
		// reports zero insets.
		frame.setVisible(true);

		// フレーム設定
		Insets insets = frame.getInsets();
		frame.setSize(
				insets.left + displayPanel_w + other_w + insets.right,
				insets.top + (displayPanel_h > other_h ? displayPanel_h : other_h) + insets.bottom);
	}

	// ---------------------------------------------------------
	// Listener Method Definition
	// ---------------------------------------------------------

	// キャプチャーモードへ
	public void changeModeToMovie(){
		// 設定の読み込み前に動画キャプチャーデバイスが存在するかどうかを確認
		deviceList.clear();
		@SuppressWarnings({ "rawtypes", "unchecked" })
		Vector<CaptureDeviceInfo> devices = CaptureDeviceManager.getDeviceList(null);
		// Each early return re-enables the frame, which the Movie handler disabled before calling
		// here.
		if (devices == null || devices.size() < 1) {
			JOptionPane.showMessageDialog(null, "デバイスを検出できませんでした。", "Error", JOptionPane.ERROR_MESSAGE);
			frame.setEnabled(true);
			return;
		}
		// ビデオキャプチャデバイスのみに対応している
		Format[] formats;
		// A device is kept if any of its formats is a VideoFormat; the break stops it from being
		// added once per matching format.
		for (int i = 0; i < devices.size(); i++) {
			CaptureDeviceInfo di = devices.elementAt(i);
			formats = di.getFormats();
			for (int j = 0; j < formats.length; j++) {
				if (formats[j] instanceof VideoFormat) {
					deviceList.add(di);
					break;
				}
			}
		}
		if (deviceList.size() == 0) {
			JOptionPane.showMessageDialog(null, "キャプチャデバイスを検出できませんでした。", "Error", JOptionPane.ERROR_MESSAGE);
			frame.setEnabled(true);
			return;
		}

		// デバイス設定フレーム用定義
		final JFrame deviceFrame = new JFrame("Select Capture Device");
		// Closing the dialog window is handled like Cancel: re-enable the frame, revert to Still
		// and dispose.
		deviceFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e){
				frame.setEnabled(true);
				radioButtonMenuItem01.doClick();
				deviceFrame.dispose();
			}
		});

		// デバイス選択用
		JLabel deviceLabel = new JLabel("デバイス");
		Vector<String> deviceComboData = new Vector<String>();
		for (int i = 0; i < deviceList.size(); i++) {
			deviceComboData.add(deviceList.get(i).getName());
		}
		// Entry order matches deviceList, so the selected index passes straight to changeDevice.
		deviceCombo = new JComboBox(deviceComboData);
		deviceCombo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){ changeDevice(deviceCombo.getSelectedIndex()); }
		});
		deviceCombo.setSelectedIndex(0);
		JPanel p1= new JPanel();
		p1.setLayout(new FlowLayout(FlowLayout.LEFT));
		p1.add(deviceLabel);
		p1.add(deviceCombo);
		// フォーマット選択用
		JLabel formatLabel = new JLabel("フォーマット");
		// Wraps the vector that changeDevice fills, so the formats of the selected device are
		// listed here.
		formatCombo = new JComboBox(formatComboData); // 中身はデバイス選択時にchangeDeviceで設定される
		JPanel p2= new JPanel();
		p2.setLayout(new FlowLayout(FlowLayout.LEFT));
		p2.add(formatLabel);
		p2.add(formatCombo);
		// フレームレート指定用
		JLabel frameRateLabel = new JLabel("フレームレート(fps)");
		// Defaults to 15 fps; the text is parsed with Float.parseFloat only when OK is pressed.
		frameRateText = new JTextField("15",4);
		JPanel p3= new JPanel();
		p3.setLayout(new FlowLayout(FlowLayout.LEFT));
		p3.add(frameRateLabel);
		p3.add(frameRateText);
		// OKボタン
		JButton OKButton = new JButton("OK");
		OKButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// 選択されたフォーマットが操作できるかを確認する
				VideoFormat vf = videoFormat.get(formatCombo.getSelectedIndex());
				// Of the "yuv" encodings only YUYV is accepted; others show their type name and
				// revert to Still, and str stays empty for unlisted types. Encodings other than
				// "yuv" skip this check.
				if(vf.getEncoding().equals("yuv")){
					YUVFormat yuvFormat = (YUVFormat)vf;
					String str = "";
					switch(yuvFormat.getYuvType()){
						case YUVFormat.YUV_411:   str = "YUV_411";    break;
						case YUVFormat.YUV_420:   str = "YUV_420";    break;
						case YUVFormat.YUV_422:   str = "YUV_422";    break;
						case YUVFormat.YUV_111:   str = "YUV_111";    break;
						case YUVFormat.YUV_YVU9:  str = "YUV_YVU9";   break;
						case YUVFormat.YUV_YUYV:  str = "YUV_YUYV";   break;
						case YUVFormat.YUV_SIGNED:str = "YUV_SIGNED"; break;
					}
					// YUYVのみ対応
					switch(yuvFormat.getYuvType()){
					case YUVFormat.YUV_YUYV: break;
					default:
						JOptionPane.showMessageDialog(null,"エンコード形式" + str + "には対応していません。", "Error", JOptionPane.ERROR_MESSAGE);
						frame.setEnabled(true);
						radioButtonMenuItem01.doClick();
						deviceFrame.dispose();
						return;
					}
				}
				frame.setEnabled(true);
				fileMenuItem01.setEnabled(false);
				deviceFrame.dispose();
				// displayPanel_w,h の再設定
				displayPanel_w = (int)vf.getSize().getWidth();
				displayPanel_h = (int)vf.getSize().getHeight();
				// DisplayPanelのサイズを変更する
				displayPanel.setPreferredSize(new java.awt.Dimension(displayPanel_w, displayPanel_h));
				displayPanel.setMaximumSize(new java.awt.Dimension(displayPanel_w, displayPanel_h));
				// DisplayPanelとフレームの再描画
				Insets insets = frame.getInsets();
				frame.setSize(
						insets.left + displayPanel_w + other_w + insets.right,
						insets.top + (displayPanel_h > other_h ? displayPanel_h : other_h) + insets.bottom);

				// Builds a format with the same encoding, size and maximum data length, no data
				// type, and the typed frame rate.
				displayPanel.changeModeToMovie(new VideoFormat(
						vf.getEncoding(),
						vf.getSize(),
						vf.getMaxDataLength(),
						null,
						Float.parseFloat(frameRateText.getText())
					));
			}
		});
		// キャンセルボタン
		JButton CancelButton = new JButton("Cancel");
		CancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				frame.setEnabled(true);
				radioButtonMenuItem01.doClick();
				deviceFrame.dispose();
			}
		});
		JPanel p4 = new JPanel();
		p4.setLayout(new FlowLayout(FlowLayout.CENTER));
		p4.add(OKButton);
		p4.add(CancelButton);

		// フレーム生成と表示
		deviceFrame.getContentPane().setLayout(new BoxLayout(deviceFrame.getContentPane(), BoxLayout.PAGE_AXIS));

		deviceFrame.getContentPane().add(p1);
		deviceFrame.getContentPane().add(p2);
		deviceFrame.getContentPane().add(p3);
		deviceFrame.getContentPane().add(p4);
		deviceFrame.pack();
		deviceFrame.setVisible(true);
	}

	// デバイスが選択された時にフォーマットComboも再設定する
	public void changeDevice(int idx){
		// フォーマット設定
		videoFormat.clear();
		formatComboData.clear();
		Format[] formats = deviceList.get(idx).getFormats();
		for (int i = 0; i < formats.length; i++) {
			if (formats[i] instanceof VideoFormat) {
				VideoFormat vf = (VideoFormat) formats[i];
				videoFormat.add(vf); // 選択時に参照するフォーマットを保持する
				formatComboData.add(
					vf.getEncoding().toUpperCase()+ ":" +
					(int)vf.getSize().getWidth() + "X" + (int)vf.getSize().getHeight()
					);
			}
		}
		if(formatCombo != null) formatCombo.setModel(new DefaultComboBoxModel(formatComboData)); // 表示と選択も新しいフォーマットにする
	}

	// ---------------------------------------------------------
	// Common Method Definition
	// ---------------------------------------------------------

	// 設定をファイルに保存
	private void saveSetting(File file){
		try{
			int i = 0;
			for (Setting s : setting) {
				SettingPanel sp = (SettingPanel)settingTabbedPane.getComponentAt(i);
				sp.getSetting(s);
				i++;
			}
			// 光源設定をパネルから取得する
			getLight(light.get(0));
			FileOutputStream fs = new FileOutputStream(file);
			ObjectOutputStream os = new ObjectOutputStream(fs);
			os.writeObject(setting);
			os.writeObject(light);
	        os.flush();
	        os.close();
	        fs.close();
			settingPath = file.getAbsolutePath();
			settingPathLabel.setText(settingPath.substring(settingPath.lastIndexOf(File.separatorChar)+1));
			fileMenuItem04.setEnabled(true);
		}catch (Exception x) {
			x.printStackTrace();
			JOptionPane.showMessageDialog(null, "設定ファイルに保存できませんでした。", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	// 光源設定読み込み
	private void getLight(KGLLight lightSource){
		// 位置Panelから光源位置を取得
		float x;
		String si = (String)lightPositionComboX.getSelectedItem();
		if(si.equals("右")) x = 1f;
		else if(si.equals("左")) x = -1f;
		else x = 0f;
		float y;
		si = (String)lightPositionComboY.getSelectedItem();
		if(si.equals("奥")) y = 1f;
		else if(si.equals("手前")) y = -1f;
		else y = 0f;
		float z;
		si = (String)lightPositionComboZ.getSelectedItem();
		if(si.equals("上")) z = 1f;
		else if(si.equals("下")) z = -1f;
		else z = 0f;
		lightSource.pos.set_XYZ(x,y,z);

		// カラーPanel
		lightSource.dif.set_COLOR(
				Float.parseFloat(lightColorTextR.getText()),
				Float.parseFloat(lightColorTextG.getText()),
				Float.parseFloat(lightColorTextB.getText()));
	}

	/**
	 * Inverse of getLight: only exactly 1 or -1 select an end item, so any other value, such as
	 * 0.5, shows 中央. Colours are shown with Float.toString, so 0.8f becomes "0.8".
	 */
	private void setLight(KGLLight lightSource){
		float x = lightSource.pos.X();
		if(x == 1f) lightPositionComboX.setSelectedItem("右");
		else if(x == -1f) lightPositionComboX.setSelectedItem("左");
		else lightPositionComboX.setSelectedItem("中央");

		float y = lightSource.pos.Y();
		if(y == 1f) lightPositionComboY.setSelectedItem("奥");
		else if(y == -1f) lightPositionComboY.setSelectedItem("手前");
		else lightPositionComboY.setSelectedItem("中央");

		float z = lightSource.pos.Z();
		if(z == 1f) lightPositionComboZ.setSelectedItem("上");
		else if(z == -1f) lightPositionComboZ.setSelectedItem("下");
		else lightPositionComboZ.setSelectedItem("中央");

		lightColorTextR.setText((Float.toString(lightSource.dif.R())));
		lightColorTextG.setText((Float.toString(lightSource.dif.G())));
		lightColorTextB.setText((Float.toString(lightSource.dif.B())));
	}

	// ---------------------------------------------------------
	// Main Method Definition
	// ---------------------------------------------------------

	public static void main(String[] args) {
		// The frame makes itself visible in the constructor, so creating it is all main does.
		new ARchemy();
	}

}
