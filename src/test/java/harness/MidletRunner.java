package harness;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;

/**
 * Runs a test class inside MicroEmulator the way the phone runs the game: a headless device, record
 * stores in memory, and the game's classes (with the test class) loaded through the MIDlet class loader,
 * so that the game finds its /res files in target/classes.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
	private static boolean started;

	public MidletRunner(Class testClass) throws InitializationError {
		super(load(testClass));
	}

	public void run(RunNotifier notifier) {
		MIDletResourceLoader.classLoader = getTestClass().getJavaClass().getClassLoader();
		// Each test class starts with no saves, as a new phone would.
		MIDletBridge.getRecordStoreManager().deleteStores();
		super.run(notifier);
	}

	private static synchronized Class load(Class testClass) throws InitializationError {
		try {
			if (!started) {
				start();
				started = true;
			}
			// A class loader of its own for each test class: the game starts afresh, its statics unset.
			return newLoader().loadClass(testClass.getName());
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}

	private static void start() throws Exception {
		Logger.debug("starting the headless device");
		EmulatorContext context = new EmulatorContext() {
			private DisplayComponent displayComponent = new NoUiDisplayComponent();
			private InputMethod inputMethod = new J2SEInputMethod();
			private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return MidletRunner.class.getClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		Common common = new Common(context);
		List params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		common.initParams(params, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
	}

	private static MIDletClassLoader newLoader() throws Exception {
		MIDletClassLoader midletLoader = new MIDletClassLoader(MidletRunner.class.getClassLoader()) {
			protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// The emulator and JUnit stay with the runner: the reloaded test class shows the runner's
				// annotations, and the game sees the one device that was started.
				if (name.startsWith("org.junit.") || name.startsWith("junit.") || name.startsWith("org.hamcrest.")
						|| name.startsWith("org.microemu.") || name.startsWith("javax.microedition.")) {
					return MidletRunner.class.getClassLoader().loadClass(name);
				}
				return super.loadClass(name, resolve);
			}
		};
		MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
		config.setDelegationType("relaxed");
		midletLoader.configure(config, true);
		midletLoader.disableClassPreporcessing(Injected.class);
		midletLoader.addURL(new File("target/classes").toURI().toURL());
		midletLoader.addURL(new File("target/test-classes").toURI().toURL());
		return midletLoader;
	}
}
