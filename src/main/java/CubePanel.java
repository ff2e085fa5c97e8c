/*
 * Shows one cube's six faces as an unfolded net and loads 16x16 marker patterns from text pattern
 * files. readPattern parses and checks a file and builds an RGB image from it. readImage and
 * clearImage set or drop one face's image, record the path in the Setting and repaint.
 * paintComponent lays the six faces out on a 3x4 grid fitted to the panel. DisplayPanel also calls
 * readPattern to build its detector.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JPanel;

//キューブの展開図(各面のマーカー)を表示するパネル
public class CubePanel extends JPanel {

    //パターンの解像度
    public static final int PATTERN_SIZE = 16;
    //展開図上の各面の位置(列,行): TOP,BOTTOM,NORTH,SOUTH,EAST,WEST
    //  N
    // WTE
    //  S
    //  B
    private static final int[][] NET = {{1, 1}, {1, 3}, {1, 0}, {1, 2}, {2, 1}, {0, 1}};

    //各面のパターン画像(nullは空の面)
    private BufferedImage[] pattern = new BufferedImage[6];

    //コンストラクタ
    public CubePanel(Setting s) {
        setBackground(Color.LIGHT_GRAY);
    }

    //パターンファイル(.pat)の読み込み: 4方向 x 3チャンネル(B,G,R) x 16x16の値(0-255)、最初の方向の画像を返す
    public static BufferedImage readPattern(String path) throws IOException {
        // ISO-8859-1 maps every byte to one char, so no input is rejected while decoding;
        // splitting on any whitespace ignores line layout and the blank lines between blocks.
        String[] t = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1).trim().split("\\s+");
        // 4*3*16*16 = 3072 values; a file cut short fails this count before any value is parsed.
        int n = 4 * 3 * PATTERN_SIZE * PATTERN_SIZE;
        if (t.length != n) throw new IOException(path + ": not a pattern file (" + t.length + " values, " + n + " expected)");
        int[] v = new int[n];
        for (int i = 0; i < n; i++) {
            try {
                v[i] = Integer.parseInt(t[i]);
            } catch (NumberFormatException x) {
                throw new IOException(path + ": not a pattern file (" + t[i] + ")");
            }
            if (v[i] < 0 || v[i] > 255) throw new IOException(path + ": not a pattern file (" + v[i] + " out of 0-255)");
        }
        BufferedImage img = new BufferedImage(PATTERN_SIZE, PATTERN_SIZE, BufferedImage.TYPE_INT_RGB);
        int a = PATTERN_SIZE * PATTERN_SIZE;
        for (int y = 0; y < PATTERN_SIZE; y++) {
            for (int x = 0; x < PATTERN_SIZE; x++) {
                int i = y * PATTERN_SIZE + x;
                // Only the first direction block is used. Planes are B, G, R, so red comes from
                // offset 2*256, green from 256 and blue from 0. For example, pixel (3,1) has i=19
                // and reads red v[531], green v[275], blue v[19].
                img.setRGB(x, y, (v[2 * a + i] << 16) | (v[a + i] << 8) | v[i]);
            }
        }
        return img;
    }

    //マーカーの読み込み(読めなければ例外、面とSettingはそのまま)
    public void readImage(Setting s, int face, String path) {
        try {
            // The image is stored only after a successful read, so a bad file leaves the face and
            // the Setting unchanged.
            pattern[face] = readPattern(path);
        } catch (IOException x) {
            throw new UncheckedIOException(x);
        }
        s.setMarkerPath(face, path);
        repaint();
    }

    //マーカーのクリア
    public void clearImage(Setting s, int face) {
        pattern[face] = null;
        s.setMarkerPath(face, null);
        repaint();
    }

    //再描画
    public void redisplay() {
        repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Largest square cell that fits 3 columns by 4 rows. A 100x100 panel gives min(33,25)=25,
        // then x0=(100-75)/2=12 and y0=0.
        int cell = Math.min(getWidth() / 3, getHeight() / 4);
        int x0 = (getWidth() - cell * 3) / 2;
        int y0 = (getHeight() - cell * 4) / 2;
        for (int i = 0; i < 6; i++) {
            int x = x0 + NET[i][0] * cell;
            int y = y0 + NET[i][1] * cell;
            //マーカーは黒枠(辺の1/4)の内側にパターン
            g.setColor(pattern[i] == null ? Color.WHITE : Color.BLACK);
            g.fillRect(x, y, cell, cell);
            // The pattern fills the middle half, so the black border is a quarter of the side on
            // each edge.
            if (pattern[i] != null) g.drawImage(pattern[i], x + cell / 4, y + cell / 4, cell / 2, cell / 2, null);
            g.setColor(Color.GRAY);
            g.drawRect(x, y, cell, cell);
        }
    }
}
