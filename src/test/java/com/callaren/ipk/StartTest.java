package com.callaren.ipk;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.callaren.ipk.activity.MainActivity;
import com.callaren.ipk.server.StandInServer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher logs in with the saved device code and opens the home screen; each screen is saved as a PNG. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

	@Test
	public void launcherLogsInAndOpensTheHomeScreen() throws Exception {
		StandInServer.User user = registered("start");
		// The home header must show these as text: 1200 gold and 34 diamonds.
		user.stat.put("GoldCoins", 1200);
		user.stat.put("Diamonds", 34);
		MainActivity main = home();
		snap(guard, "guard");
		snap(main, "home");
		// The nickname the server registered must reach the logged-in user.
		assertEquals(user.info.get("NickName"), app.getCurrentUser().getNickName());
		assertEquals("1200", ((TextView) main.findViewById(R.id.textGold)).getText().toString());
		assertEquals("34", ((TextView) main.findViewById(R.id.textDiamond)).getText().toString());
	}
}
