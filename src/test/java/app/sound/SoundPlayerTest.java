package app.sound;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The preloading players, given a resource the phone makes no player for. */
@RunWith(harness.MidletRunner.class)
public class SoundPlayerTest {
	/** Load stops at the first resource; playing a later track stays silent instead of throwing. */
	@Test
	public void failedLoadLeavesPlayQuiet() {
		String[] names = {"/res/none.ogg", "/res/1.mid"};
		int[] preloading = {0, 2, 7};
		for (int i = 0; i < preloading.length; i++) {
			SoundPlayer p = SoundPlayer.create(preloading[i], names);
			p.play(1, 1);
			p.stop2();
		}
	}
}
