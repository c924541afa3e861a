package com.quatafen.ecloud.ide;

import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * What the dialog tests do as the IDE's user: on the event thread, with the modal dialogs opened by
 * invokeLater (their own event loop then runs the test's later calls). They need a display (Xvfb).
 */
public class IdeUi {
	/**
	 * Fails, not skips, without a display. With one, java.awt.headless is put back to false: a Spring
	 * Boot start in another test of the same JVM sets it true.
	 */
	public static void needDisplay() {
		if (System.getenv("DISPLAY") != null)
			System.setProperty("java.awt.headless", "false");
		assertFalse("no display: run the tests under xvfb-run", GraphicsEnvironment.isHeadless());
	}

	@SuppressWarnings("unchecked")
	public static <T> T edt(Callable<T> c) throws Exception {
		Object[] r = new Object[2];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception e) {
				r[1] = e;
			}
		});
		if (r[1] != null)
			throw (Exception) r[1];
		return (T) r[0];
	}

	public static void run(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Clicks a button by its text; later, as a click may open a modal dialog. */
	public static void press(Container c, String text) {
		SwingUtilities.invokeLater(() -> find(c, AbstractButton.class, text).doClick());
	}

	/** The first component of that type in c, with that text (buttons, labels) unless text is null. */
	public static <T extends Component> T find(Component c, Class<T> type, String text) {
		if (type.isInstance(c) && (text == null || text.equals(c instanceof AbstractButton
				? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText() : null)))
			return type.cast(c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				T t = find(k, type, text);
				if (t != null)
					return t;
			}
		return null;
	}

	/** The component after the label with that text in the label's panel (a field of a form). */
	public static <T extends Component> T field(Container c, String label, Class<T> type) {
		JLabel l = find(c, JLabel.class, label);
		Container p = l.getParent();
		for (int i = 0; i < p.getComponentCount() - 1; i++)
			if (p.getComponent(i) == l)
				return type.cast(p.getComponent(i + 1));
		return null;
	}

	/** The shown window that passes the test, waiting up to 20 s. */
	public static Window window(Predicate<Window> test) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w.isShowing() && test.test(w))
					return w;
		throw new AssertionError("no such window shown");
	}

	public static <T extends Window> T window(Class<T> type) throws Exception {
		return type.cast(window(type::isInstance));
	}

	public static void gone(Window w) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; w.isShowing(); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("still shown: " + w);
	}

	/** The text of the message box that is shown, after closing it with its first button. */
	public static String closeMessage() throws Exception {
		Window box = window(w -> find(w, JOptionPane.class, null) != null);
		String text = edt(() -> String.valueOf(find(box, JOptionPane.class, null).getMessage()));
		press(box, null);
		gone(box);
		return text;
	}

	public static void disposeAll() throws Exception {
		run(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	/** With -Dide.shots=folder, a screenshot of the window to folder/name.png. */
	public static void shot(Window w, String name) throws Exception {
		String dir = System.getProperty("ide.shots");
		if (dir == null)
			return;
		Robot r = new Robot();
		r.waitForIdle();
		r.delay(300);
		ImageIO.write(r.createScreenCapture(w.getBounds()), "png", new File(dir, name + ".png"));
	}
}
