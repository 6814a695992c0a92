/*
 * Desktop viewer for a remote camera, built on Swing with all state in static fields that the
 * nested classes share. main loads icons and creates mWindow, then showInput builds the address
 * window on the event thread. Connect opens a preview frame, and that frame's windowOpened handler
 * starts an InternalClient. The client's onBegin, onImage and onFinish callbacks hand UI work to
 * the event thread through invokeLater, and onImage can also encode each frame into an MP4 file.
 * Mouse and keyboard input on the preview frame either sends camera commands through mClient or
 * resizes, moves, screenshots or records locally.
 */
package preview;

import constant.Constant;

import core.AdressSuggestor;
import core.AsyncTask;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.text.PlainDocument;

import org.jcodec.api.awt.AWTSequenceEncoder;

import socket.Client;

import utils.Implements;
import utils.IntFilter;
import utils.Storage;
import utils.Transform;

public class Preview implements Constant {
    /**
     * Single shared executor whose process() saves the current preview image as a PNG in mPath; it
     * is started by Shift plus a left click.
     */
    private static final InternalExecutor mPrintScreen = new InternalExecutor();
    /**
     * Parent directory of this class's code source location (the jar's folder, or the classes
     * folder's parent); recordings and screenshots are written here.
     */
    private static final String mPath = new File(Preview.class.getProtectionDomain()
	    .getCodeSource().getLocation().getPath()).getParent();
    private static final Storage mPreference = new Storage();
    private static JFrame mInput;
    private static JFrame mFrame;
    private static Window mWindow;
    private static InternalClient mClient;
    private static InternalAction mAction;
    private static InternalWindow mFrameListener;
    private static Frame mSize;
    private static JTextField mAdress;
    private static JTextField mPort;
    private static JButton okButton;
    /**
     * Stays true until the first frame after a connection resizes the preview frame; finishFrame
     * sets it back to true for the next connection.
     */
    private static boolean initResize = true;
    private static Image mIcon;
    private static ImageIcon mRecordIcon;
    private static JLabel statusLabel;
    private static Transform.Resize mScaleMode;
    private static ButtonGroup mResizeGroup;
    /**
     * Toggled by keyPressed on the event thread and read in onImage and setInfo, so volatile makes
     * each flip visible to the reader.
     */
    private static volatile boolean mRecord = false;

    public static void main(String[] args) {
	mIcon = Toolkit.getDefaultToolkit().getImage(
		Preview.class.getResource("/res/app_icon.png"));
	mRecordIcon = new ImageIcon(Toolkit
		.getDefaultToolkit()
		.getImage(Preview.class.getResource("/res/record.png")));
	mAction = new InternalAction();
	mFrameListener = new InternalWindow();
	// Must exist before showInput runs, because showInput calls mWindow.setMode while restoring
	// the saved scale mode.
	mWindow = new Window();
	try {
	    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	} catch (Exception e) {
	    e.printStackTrace(System.err);
	}
	// The whole UI is built on the event dispatch thread.
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		showInput();
	    }
	});
    }

    /**
     * Known addresses in the order they were added; it feeds the suggestor and is persisted to
     * adress.ini.
     */
    private static final ArrayList<String> mAdressList = new ArrayList<>();
    private static AdressSuggestor mAdressSuggestor;

    @SuppressWarnings("unchecked")
    private static void loadAdressList() {
	// A missing or unreadable file only prints the error and leaves the list null, so nothing is
	// added. Loaded entries are appended to mAdressList rather than replacing it.
	ArrayList<String> list = null;
	ObjectInputStream stream = null;
	try {
	    stream = new ObjectInputStream(new FileInputStream("adress.ini"));
	    list = (ArrayList<String>) stream.readObject();
	} catch (IOException e) {
	    e.printStackTrace(System.err);
	} catch (ClassNotFoundException e) {
	    e.printStackTrace(System.err);
	} finally {
	    Implements.closeStream(stream);
	}
	if (list != null) {
	    for (String adress : list) {
		mAdressList.add(adress);
	    }
	}
    }

    private static void saveAdressList() {
	ObjectOutputStream stream = null;
	try {
	    // Rewrites the whole list to adress.ini in the working directory. Write errors are
	    // dropped, and the finally block still closes the stream after the return.
	    stream = new ObjectOutputStream(new FileOutputStream("adress.ini"));
	    stream.writeObject(mAdressList);
	} catch (IOException e) {
	    return;
	} finally {
	    Implements.closeStream(stream);
	}
    }

    private static void addAdressList(String adress) {
	// Empty and duplicate addresses are ignored. Otherwise the suggestor dictionary is refreshed
	// and the file is rewritten at once.
	if (!adress.isEmpty()) {
	    if (!mAdressList.contains(adress)) {
		mAdressList.add(adress);
		mAdressSuggestor.setDictionary(mAdressList);
		saveAdressList();
	    }
	}
    }

    private static void initAdressList() {
	// Needs mAdress and mInput to be built first, which is why showInput calls this right after
	// creating the address field.
	mAdressSuggestor = new AdressSuggestor(mAdress, mInput, null, Color.WHITE
		.brighter(), Color.BLACK, Color.RED, 1.0f);
	loadAdressList();
	mAdressSuggestor.setDictionary(mAdressList);
    }

    private static void showInput() {
	// ПЕРВОЕ ОКОШКО, Настройки и статус бар
	mInput = new JFrame("Remote Camera");
	mInput.setIconImage(mIcon);
	mInput.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	// NORTH
	// Панель адрес
	JPanel listPane = new JPanel();
	listPane.setLayout(new BoxLayout(listPane, BoxLayout.X_AXIS));
	listPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	JLabel adressLabel = new JLabel("Address");
	listPane.add(adressLabel);
	listPane.add(Box.createRigidArea(new Dimension(10, 0)));
	mAdress = new JTextField("", 10);
	listPane.add(mAdress);
	// A stored address or port overrides the defaults; null means nothing was saved yet.
	String adress = mPreference.getPreference(ADRESS_PREFERENCE);
	if (adress != null)
	    mAdress.setText(adress);
	initAdressList();
	// Поле порта
	listPane.add(Box.createRigidArea(new Dimension(10, 0)));
	mPort = new JTextField(String.valueOf(DEFAULT_PORT), 3);
	String port = mPreference.getPreference(PORT_PREFERENCE);
	if (port != null)
	    mPort.setText(port);
	PlainDocument doc = (PlainDocument) mPort.getDocument();
	// Every edit of the port field goes through IntFilter.
	doc.setDocumentFilter(new IntFilter());
	listPane.add(mPort);
	// EAST
	// Кнопки
	JPanel buttonPane = new JPanel();
	buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
	buttonPane
		.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
	buttonPane.add(Box.createHorizontalGlue());
	okButton = new JButton("Connect");
	// Action commands route both buttons into InternalAction.actionPerformed.
	okButton.setActionCommand(ButtonActions.PREF_OK.value());
	okButton.addActionListener(mAction);
	buttonPane.add(okButton);
	buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
	JButton cancelButton = new JButton("Exit");
	cancelButton.setActionCommand(ButtonActions.PREF_CANCEL.value());
	cancelButton.addActionListener(mAction);
	buttonPane.add(cancelButton);
	// SOUTH
	// Статус
	JPanel statusPanel = new JPanel();
	statusPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
	// The frame is not packed yet, so its width is 0 here. PAGE_END stretches the panel across the
	// frame anyway, so only the height of 18 counts.
	statusPanel.setPreferredSize(new Dimension(mInput.getWidth(), 18));
	statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
	statusLabel = new JLabel("Nothing...");
	statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
	Font font = statusLabel.getFont();
	statusLabel.setFont(new Font(font.getName(), Font.PLAIN, 10));
	statusLabel.setIconTextGap(0);
	statusPanel.add(statusLabel);
	// WEST
	// Кнопки маштабирования
	String resize = mPreference.getPreference(RESIZE_PREFERENCE);
	// Maps the stored action-command string back to a scale mode. With no stored value, ZOOM_OUT
	// is used.
	if (resize != null) {
	    if (resize.equals(ButtonActions.PREF_FIT_PREVIEW.value())) {
		mScaleMode = Transform.Resize.ZOOM_FIT;
		mWindow.setMode(mScaleMode);
	    } else if (resize.equals(ButtonActions.PREF_IN_PREVIEW.value())) {
		mScaleMode = Transform.Resize.ZOOM_IN;
		mWindow.setMode(mScaleMode);
	    } else if (resize.equals(ButtonActions.PREF_OUT_PREVIEW.value())) {
		mScaleMode = Transform.Resize.ZOOM_OUT;
		mWindow.setMode(mScaleMode);
	    }
	} else {
	    mScaleMode = Transform.Resize.ZOOM_OUT;
	    mWindow.setMode(mScaleMode);
	}
	mResizeGroup = new ButtonGroup();
	JRadioButton fitButton = new JRadioButton("Stretch");
	fitButton.setActionCommand(ButtonActions.PREF_FIT_PREVIEW.value());
	fitButton.addActionListener(mAction);
	JRadioButton inButton = new JRadioButton("Enlarge");
	inButton.setActionCommand(ButtonActions.PREF_IN_PREVIEW.value());
	inButton.addActionListener(mAction);
	JRadioButton outButton = new JRadioButton("Shrink");
	outButton.setActionCommand(ButtonActions.PREF_OUT_PREVIEW.value());
	outButton.addActionListener(mAction);
	mResizeGroup.add(fitButton);
	mResizeGroup.add(inButton);
	mResizeGroup.add(outButton);
	JPanel resizePanel = new JPanel(new GridLayout(0, 1));
	resizePanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
	resizePanel.add(fitButton);
	resizePanel.add(inButton);
	resizePanel.add(outButton);
	// Selects the radio button that matches the restored mode, so the group shows the active
	// choice.
	switch (mScaleMode) {
	case ZOOM_FIT:
	    fitButton.setSelected(true);
	    break;
	case ZOOM_IN:
	    inButton.setSelected(true);
	    break;
	case ZOOM_OUT:
	    outButton.setSelected(true);
	    break;
	}
	// Фрейм
	Container contentPane = mInput.getContentPane();
	contentPane.add(listPane, BorderLayout.PAGE_START);
	contentPane.add(resizePanel, BorderLayout.WEST);
	contentPane.add(buttonPane, BorderLayout.EAST);
	contentPane.add(statusPanel, BorderLayout.PAGE_END);
	mInput.pack();
	mInput.setLocationRelativeTo(null);
	mInput.setResizable(false);
	mInput.setVisible(true);
    }

    private static void showPreview() {
	// ВТОРОЕ ОКОШКО, Таб с превиью
	mFrame = new JFrame("Remote Camera");
	mFrame.setIconImage(mIcon);
	mFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	// Основная панель
	Container contentPane = mFrame.getContentPane();
	SpringLayout layout = new SpringLayout();
	contentPane.setLayout(layout);
	// Превью окошко
	contentPane.add(mWindow);
	// These constraints pin mWindow to the top-left corner and tie the pane's east and south edges
	// to mWindow, so the content pane takes its size from the preview component.
	layout.putConstraint(SpringLayout.NORTH, mWindow, 0,
		SpringLayout.NORTH, contentPane);
	layout.putConstraint(SpringLayout.WEST, mWindow, 0,
		SpringLayout.WEST, contentPane);
	layout.putConstraint(SpringLayout.EAST, contentPane, 0,
		SpringLayout.EAST, mWindow);
	layout.putConstraint(SpringLayout.SOUTH, contentPane, 0,
		SpringLayout.SOUTH, mWindow);
	// Kept disabled until onBegin reports a live connection.
	mWindow.setEnabled(false);
	// Добавляем слушателей
	mFrame.addMouseListener(mAction);
	mFrame.addMouseMotionListener(mAction);
	mFrame.addMouseWheelListener(mAction);
	mFrame.addKeyListener(mAction);
	// Устанавливаем значние по умолчанию
	mFrame.pack();
	// After pack, frame size minus mWindow size is the decoration (borders and title). Adding it
	// makes the preview area exactly mSize. For example, a 240x320 mSize with 16x39 of decoration
	// gives a 256x359 frame.
	mSize = new Frame(FRAME_WIDTH, FRAME_HEIGHT);
	float newWidth = mSize.width + (mFrame.getWidth() - mWindow.getWidth());
	float newHeight = mSize.height
		+ (mFrame.getHeight() - mWindow.getHeight());
	mFrame.setSize((int) newWidth, (int) newHeight);
	mFrame.setMinimumSize(new Dimension((int) newWidth, (int) newHeight));
	mFrame.setLocationRelativeTo(mInput);
	mFrame.setResizable(true);
	mFrame.setVisible(true);
	// Отслеживаем закрытие окошка
	mFrame.addComponentListener(mFrameListener);
	mFrame.addWindowListener(mFrameListener);
	// The wait cursor stays until updateFrame handles the first image.
	mFrame.setCursor(Cursor
		.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    // Вызывается из onImage
    private static void updateFrame() {
	// Runs on the event thread because onImage is a client callback, while Swing components must
	// be touched only on that thread.
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		// Only the first frame of a connection resizes. The size is recomputed from mSize as it
		// stands after mWindow.refresh received it.
		if (initResize) {
		    initResize = false;
		    float newWidth = mSize.width
			    + (mFrame.getWidth() - mWindow.getWidth());
		    float newHeight = mSize.height
			    + (mFrame.getHeight() - mWindow.getHeight());
		    Dimension size = mFrame.getSize();
		    float oldWidth = size.width;
		    float oldHeight = size.height;
		    float changeWidth = newWidth - oldWidth;
		    float changeHeight = newHeight - oldHeight;
		    // Позиция фрейма
		    Point location = mFrame.getLocation();
		    // Коррекция позиции фрейма
		    changeWidth = (float) location.getX() - changeWidth / 2f;
		    changeHeight = (float) location.getY() - changeHeight / 2f;
		    location.setLocation(changeWidth, changeHeight);
		    mFrame.setLocation(location);
		    // The minimum size is half the first sized frame. For example, a 260x360 frame gets a
		    // minimum of 130x180. It is lowered first, so that the old minimum does not hold the new
		    // size.
		    mFrame.setMinimumSize(new Dimension((int) (newWidth / 2f),
			    (int) (newHeight / 2f)));
		    mFrame.setSize((int) newWidth, (int) newHeight);
		    mFrame.setCursor(Cursor
			    .getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		// The status line shows the fps on every frame.
		setInfo(String.valueOf(mWindow.getFps()).concat(" fps"));
		mFrame.repaint();
	    }
	});
    }

    // Вызывается из onBegin
    private static void beginFrame(final String info) {
	// Hands the onBegin text to the event thread for the status label.
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		setInfo(info);
	    }
	});
    }

    // Вызывается из onFinish
    private static void finishFrame(final String info) {
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		// Resetting initResize makes the next connection size its frame again. The controls
		// disabled in beginConnection are re-enabled, and a null message shows the idle text.
		initResize = true;
		mFrame.dispose();
		okButton.setEnabled(true);
		mAdress.setEnabled(true);
		mPort.setEnabled(true);
		setEnableResize(true);
		setInfo(info != null ? info : "Nothing...");
	    }
	});
    }

    private static void setInfo(String info) {
	// A null message leaves the label unchanged. Otherwise the first letter is upper-cased, and
	// the record icon is shown while mRecord is set.
	if (info != null) {
	    char first = Character.toUpperCase(info.charAt(0));
	    statusLabel.setText(first + info.substring(1));
	    if (mRecord)
		statusLabel.setIcon(mRecordIcon);
	    else
		statusLabel.setIcon(null);
	}
    }

    // Включить кнопки выбора маштабирования
    private static void setEnableResize(boolean enabled) {
	// Enables or disables all three scale-mode radio buttons together.
	Enumeration<AbstractButton> elements = mResizeGroup.getElements();
	while (elements.hasMoreElements()) {
	    AbstractButton element = elements.nextElement();
	    element.setEnabled(enabled);
	}
    }

    /**
     * Client subclass whose callbacks drive the preview. mEncoder and mTransform exist only while
     * a recording is open.
     */
    private static class InternalClient extends Client {
	private static final String FORMAT = "%s_video.mp4";
	private AWTSequenceEncoder mEncoder = null;
	private Transform mTransform = null;

	// Вызывается клиентом
	protected void onImage(Image image, int orientation, boolean tablet,
		boolean front) {
	    // Отрисовать image
	    mWindow.refresh(image, orientation, tablet, front, mSize);
	    // Обновить обрамление
	    updateFrame();
	    // Each frame decides the recording state. When recording is switched off, stopRecording
	    // closes the open file on the next frame, and when none is open it does nothing.
	    if (mRecord)
		startRecording(image, orientation, tablet, front);
	    else
		stopRecording();
	}

	// Вызвается клиентом
	protected void onBegin(String info) {
	    // onBegin clears mRecord, so a new connection never starts out recording.
	    mWindow.setEnabled(true);
	    beginFrame(info);
	    mRecord = false;
	}

	// Вызывается клиентом
	protected void onFinish(String info) {
	    mWindow.setEnabled(false);
	    mWindow.remove();
	    finishFrame(info);
	    mRecord = false;
	    // Closes any open recording when the connection ends.
	    stopRecording();
	}

	private void startRecording(Image image, int orientation, boolean tablet,
		boolean front) {
	    try {
		// The encoder opens lazily on the first recorded frame. The file is "<millis>_video.mp4"
		// in mPath, so each recording gets a new file.
		if (mEncoder == null) {
		    File file = new File(mPath, String.format(FORMAT, System
			    .currentTimeMillis()));
		    // The fps is clamped to 10..25, so 4 gives 10 and 30 gives 25. It is read once when
		    // the file opens, so the file's rate is fixed from then on.
		    int fps = mWindow.getFps();
		    fps = Math.max(fps, 10);
		    fps = Math.min(fps, 25);
		    mEncoder = AWTSequenceEncoder.createSequenceEncoder(file, fps);
		    System.out.println("Recorder Created " + fps);
		}
		// Подготовка рендера
		if (mTransform == null) {
		    mTransform = new Transform();
		    // Tablet images render at their own width by height. Otherwise the two are swapped for
		    // the render size.
		    if (tablet) {
			mTransform.createRender(image.getWidth(null),
				image.getHeight(null), Transform.getHint());
		    } else {
			mTransform.createRender(image.getHeight(null),
				image.getWidth(null), Transform.getHint());
		    }
		}
		// Отрисовка изображения
		mTransform.renderFrame(null, image, orientation, tablet,
			front, mScaleMode);
		// Draws with the current mScaleMode and encodes the rendered surface, not the raw image.
		mEncoder.encodeImage(mTransform.getSurface());
	    } catch (IOException e) {
		e.printStackTrace(System.err);
	    }
	}

	private void stopRecording() {
	    // Both fields are cleared after finish, so the next startRecording opens a new file and a
	    // new render.
	    if (mEncoder != null) {
		try {
		    mEncoder.finish();
		    mEncoder = null;
		    mTransform.destroyRender();
		    mTransform = null;
		    System.out.println("Recorder Destroyd");
		} catch (IOException e) {
		    e.printStackTrace(System.err);
		}
	    }
	}
    }

    /**
     * Each run builds a fresh render from mWindow's current image, orientation and flags, saves it
     * as a PNG in mPath, and then destroys the render.
     */
    private static class InternalExecutor extends AsyncTask {
	private Transform mTransform;

	// Запускается из "кнопки" мыши
	protected void process() {
	    // Захватываем image
	    Image image = mWindow.getImage();
	    boolean tablet = mWindow.isTablet();
	    boolean front = mWindow.isFront();
	    int orientation = mWindow.getOrientation();
	    // Готовим рендер
	    mTransform = new Transform();
	    // Uses the same size rule as startRecording: tablet keeps width by height, and other
	    // images swap them.
	    if (tablet) {
		mTransform.createRender(image.getWidth(null),
			image.getHeight(null), Transform.getHint());
	    } else {
		mTransform.createRender(image.getHeight(null),
			image.getWidth(null), Transform.getHint());
	    }
	    // Отрисовываем
	    mTransform.renderFrame(null, image, orientation, tablet, front,
		    mScaleMode);
	    // Сохраняем
	    Implements.saveImageToFile(mPath, Implements.ImageFormat.PNG, mTransform.getSurface());
	    mTransform.destroyRender();
	}
    }

    // Вызывается из колёсика мыши
    private static void resizeWindow(boolean direction) {
	// Each step is one fifteenth of the current size, so 300x450 becomes 320x480 when growing. A
	// step that would fall below the minimum in either dimension, or reach the screen size, is
	// refused as a whole.
	Dimension size = mFrame.getSize();
	Dimension minimumSize = mFrame.getMinimumSize();
	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	double resizeWidth = size.getWidth() / 15;
	double resizeHeight = size.getHeight() / 15;
	double newWidth = size.getWidth();
	double newHeight = size.getHeight();
	// При "плюсе" увеличиваем высоту и ширину
	if (direction) {
	    newWidth += resizeWidth;
	    newHeight += resizeHeight;
	} else {
	    newWidth -= resizeWidth;
	    newHeight -= resizeHeight;
	}
	// Проверяем чтобы не стать меньше минимального размера
	if ((newWidth < minimumSize.getWidth())
		|| (newHeight < minimumSize.getHeight()))
	    return;
	// Проверяем чтобы не выйти за границы монитора
	if ((newWidth >= screenSize.getWidth())
		|| (newHeight >= screenSize.getHeight()))
	    return;
	size.setSize(newWidth, newHeight);
	Point location = mFrame.getLocation();
	// Подготавливаем позицию для смещения
	if (direction) {
	    location.setLocation(location.getX() - (resizeWidth / 2f), location
		    .getY() - (resizeHeight / 2f));
	} else {
	    location.setLocation(location.getX() + (resizeWidth / 2f), location
		    .getY() + (resizeHeight / 2f));
	}
	// Обновляем координаты и размер окошка
	mFrame.setLocation(location);
	mFrame.setSize(size);
	mFrame.repaint();
    }

    /**
     * One object handles every input on the preview frame and both buttons of the input window.
     */
    private static class InternalAction implements MouseWheelListener,
	    MouseListener, MouseMotionListener, ActionListener, KeyListener {
	private Point mStartDrag;

	@Override
	public void mouseClicked(MouseEvent e) {
	    // Only single clicks act, so a double click does not fire a command twice.
	    if (e.getClickCount() == 1) {
		// Нажатие левой кнопки
		if (e.getButton() == MouseEvent.BUTTON1) {
		    // Шифт + ЛКМ делаем скриншот
		    if (e.isShiftDown()) {
			// A screenshot is taken only when mWindow reports an image to capture.
			if (mWindow.exists())
			    mPrintScreen.begin();
		    }// Macro buttons
		     // Alt + ЛКМ делаем flash
		    else if (e.isAltDown())
			mClient.sendFlash();
		    // Ctrl + ЛКМ делаем фокус
		    else if (e.isControlDown())
			mClient.sendFocus();
		    else
			mClient.takePicture();
		}// Нажатие средней кнопки - вспышка
		else if (e.getButton() == MouseEvent.BUTTON2) {
		    mClient.sendFlash();
		}// Нажатие правой кнопки - сфокусироваться
		else if (e.getButton() == MouseEvent.BUTTON3) {
		    mClient.sendFocus();
		}
	    }
	}

	@Override
	public void mousePressed(MouseEvent e) {
	    // Press point in frame coordinates, which mouseDragged uses as the grip offset.
	    mStartDrag = new Point(e.getX(), e.getY());
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
	    // Keeps the grip point under the cursor. A press at (40,30) with the cursor at screen
	    // (540,330) puts the frame at (500,300).
	    mFrame.setLocation((e.getXOnScreen() - mStartDrag.x), e
		    .getYOnScreen()
		    - mStartDrag.y);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	    // Connect only records the address and opens the preview; the connection itself starts
	    // from that frame's windowOpened handler. Scale-mode commands apply to mWindow at once and
	    // are stored as preferences.
	    String actionCommand = e.getActionCommand();
	    // Подключиться
	    if (actionCommand.equals(ButtonActions.PREF_OK.value())) {
		addAdressList(mAdress.getText());
		showPreview();
	    }// Выйти
	    else if (actionCommand.equals(ButtonActions.PREF_CANCEL.value())) {
		System.exit(0);
	    }// Маштабировать превью растягиванием
	    else if (actionCommand.equals(ButtonActions.PREF_FIT_PREVIEW
		    .value())) {
		mScaleMode = Transform.Resize.ZOOM_FIT;
		mWindow.setMode(mScaleMode);
		mPreference.setPreference(RESIZE_PREFERENCE, actionCommand);
	    }// Маштабировать превью увеличением
	    else if (actionCommand.equals(ButtonActions.PREF_IN_PREVIEW.value())) {
		mScaleMode = Transform.Resize.ZOOM_IN;
		mWindow.setMode(mScaleMode);
		mPreference.setPreference(RESIZE_PREFERENCE, actionCommand);
	    }// Маштабировать превью уменьшением
	    else if (actionCommand.equals(ButtonActions.PREF_OUT_PREVIEW.value())) {
		mScaleMode = Transform.Resize.ZOOM_OUT;
		mWindow.setMode(mScaleMode);
		mPreference.setPreference(RESIZE_PREFERENCE, actionCommand);
	    }
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
	    // A negative rotation turns the wheel away from the user and means increase. Shift resizes
	    // the frame, Ctrl changes compensation, and no modifier zooms.
	    int notches = e.getWheelRotation();
	    // "+"
	    if (notches < 0) {
		// Шифт меняет размер окошка
		if (e.isShiftDown())
		    resizeWindow(true);// true - увеличить
		else if (e.isControlDown())
		    mClient.setCompensate(true);
		else
		    mClient.setZoom(true);
	    } else {
		if (e.isShiftDown())
		    resizeWindow(false);// false - уменьшить
		else if (e.isControlDown())
		    mClient.setCompensate(false);
		else
		    mClient.setZoom(false);
	    }
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Up and Down work the same as numpad plus and minus. ENTER toggles recording only while
	 * mWindow reports a positive fps, so it has no effect before frames arrive.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
	    // Увеличить окошко +
	    if (e.getKeyCode() == KeyEvent.VK_ADD || e.getKeyCode() == KeyEvent.VK_UP)
		resizeWindow(true);
	    else
	    // Уменьшить окошко -
	    if (e.getKeyCode() == KeyEvent.VK_SUBTRACT || e.getKeyCode() == KeyEvent.VK_DOWN)
		resizeWindow(false);
	    else
	    // Отключиться от сервера ESC
	    if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
		endConnection();
	    else
	    // Переключить запись ENTER
	    if (e.getKeyCode() == KeyEvent.VK_ENTER && mWindow.getFps() > 0)
		mRecord = !mRecord;
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}
    }

    // УПРАВЛЕНИЕ
    public enum ButtonActions {
	/**
	 * These strings are both Swing action commands and the stored RESIZE_PREFERENCE value.
	 * Changing one means an earlier saved value no longer matches any mode.
	 */
	PREF_OK("pref_ok_btn"), PREF_CANCEL("pref_cancel_btn"), PREF_FIT_PREVIEW(
		"fit_button"), PREF_IN_PREVIEW("in_button"), PREF_OUT_PREVIEW(
		"out_button");
	private final String value;

	ButtonActions(String value) {
	    this.value = value;
	}

	public String value() {
	    return value;
	}
    }

    private static void beginConnection() {
	// A new client is made for each connection. On a bad port, finishFrame disposes the preview
	// and shows the exception text in the status bar.
	mClient = new InternalClient();
	// A port that is no integer, such as an empty field, ends the try as a failed connection does.
	// The address and port are stored after begin is called.
	try {
	    mClient.begin(Integer.valueOf(mPort.getText()), mAdress.getText());
	} catch (NumberFormatException e) {
	    finishFrame(e.getLocalizedMessage());
	    return;
	}
	mPreference.setPreference(ADRESS_PREFERENCE, mAdress.getText());
	mPreference.setPreference(PORT_PREFERENCE, mPort.getText());
	// Отключаем кнопки на время подключения
	okButton.setEnabled(false);
	mAdress.setEnabled(false);
	mPort.setEnabled(false);
	setEnableResize(false);
    }

    private static void endConnection() {
	// mClient is null only before the first connection attempt.
	if (mClient != null)
	    mClient.end();
	// The preview image is cleared and the input controls come back, whether or not a client
	// existed.
	mWindow.remove();
	// Включаем отключенные кнопки
	okButton.setEnabled(true);
	mAdress.setEnabled(true);
	mPort.setEnabled(true);
	setEnableResize(true);
    }

    // ОБРАБОТКА СОБЫТИЙ
    private static class InternalWindow implements WindowListener,
	    ComponentListener {
	// Подключение к серверу
	@Override
	public void windowOpened(WindowEvent event) {
	    // Starting the connection here means it begins only once the preview frame is open.
	    beginConnection();
	}

	// Отключение от сервера
	@Override
	public void windowClosing(WindowEvent e) {
	    // Closing the preview frame ends the connection.
	    endConnection();
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentShown(ComponentEvent e) {
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}
    }

}
