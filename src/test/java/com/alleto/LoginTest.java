/*
 * Drives the app through a booted Phone by sending text commands, and checks the printed
 * transcript with assertShows while reading the login state from UserData directly. Portal
 * accounts are created over HTTP by portalUser before the app is asked to log in. The later tests
 * boot a second Phone after clearing UserData, so whatever they find there must come from what
 * clear leaves behind.
 */
package com.alleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.URL;

import phone.Phone;
import portal.PortalServices;

/** Login and registration (jobs 4, 5, 6) through the app, as the phone drives it, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {
	private Phone phone;

	@Before
	public void setUp() throws Exception {
		UserData.clear();
		// The version is a static field that another test changes, so it is reset before every
		// boot.
		PortalServices.version = "310";
		phone = new Phone().quiet();
		phone.boot();
	}

	/** A user the portal knows, registered through its endpoint. */
	static void portalUser(String name, String password) throws Exception {
		// A plain GET creates the account, and the stream is opened only to send it. Name and
		// password go into the query unencoded, so callers pass plain letters and digits.
		new URL("http://portal.example/ws/user/register?username=" + name + "&password=" + password + "&email=a@b.c")
				.openStream().close();
	}

	/** Fails unless every part is in what the phone printed. */
	static void assertShows(String printed, String... parts) {
		for (String part : parts)
			assertTrue(part + " not in\n" + printed, printed.contains(part));
	}

	@Test
	public void gatedActionLogsInTellingEmptyFieldsAndWrongPasswordsThenReachesItsTarget() throws Exception {
		portalUser("carol", "pw1");
		// The mood action is gated, so without a login it opens the login screen.
		assertShows(phone.send("click mood"), "= started LoginActivity");
		// With both fields empty, the username is checked first. The password check shows only
		// once a name is typed.
		assertShows(phone.send("click login"), "= toast: 用户名不能为空");
		phone.send("type username carol");
		assertShows(phone.send("click login"), "= toast: 密码不能为空");
		phone.send("type password wrong");
		// The portal answers the wrong password, so the wait lets that answer arrive. The login
		// screen stays on top and no login is recorded.
		assertShows(phone.send("click login") + phone.send("wait 1"), "= toast: 用户名或密码错误", "[LoginActivity activity]");
		assertFalse(UserData.getLogin());

		phone.send("type password pw1");
		// With the right password the app goes on to the gated target, not back to the main
		// screen.
		assertShows(phone.send("click login") + phone.send("wait 1"), "= started PublishmoodActivity");
		assertTrue(UserData.getLogin());
		// Back from the target lands on the main screen, now showing the user's name.
		assertShows(phone.send("key back"), "[MainActivity activity]", "username \"carol\"");
	}

	@Test
	public void rememberedPasswordIsPrefilledAndAutoLoginHoldsAtTheNextStart() throws Exception {
		portalUser("dave", "pw2");
		phone.send("click login");
		phone.send("type username dave");
		phone.send("type password pw2");
		// Both boxes are ticked before logging in, and each of the two checks below relies on one
		// of them.
		phone.send("click check_password");
		phone.send("click check_login");
		phone.send("click login");
		assertShows(phone.send("wait 1"), "[MainActivity activity]", "username \"dave\"");

		// A fresh login screen built outside the phone reads the remembered name and password
		// back.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("dave", ((EditText) again.findViewById(R.id.username)).getText().toString());
		assertEquals("pw2", ((EditText) again.findViewById(R.id.password)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.check_password)).isChecked());

		UserData.clear();
		// The auto-login seen on this new boot comes from what UserData.clear leaves in place.
		String next = new Phone().quiet().boot();
		assertShows(next, "username \"dave\"");
		assertFalse(next.contains("Button login"));
		assertEquals("pw2", UserData.getPassword());
	}

	@Test
	public void registerRefusesMismatchedPasswordsAndTakenNamesAndLogsInOnSuccess() throws Exception {
		phone.send("click register");
		phone.send("type userText erin");
		phone.send("type pass pw3");
		phone.send("type pass_confirm pw4");
		phone.send("type email erin@portal.example");
		assertShows(phone.send("click commit"), "= toast: 两次输入的密码不一致", "[RegisterActivity activity]");
		phone.send("type pass_confirm pw3");
		// A successful registration also logs in and returns to the main screen with the new name.
		assertShows(phone.send("click commit") + phone.send("wait 1"), "= toast: 注册成功", "[MainActivity activity]", "username \"erin\"");
		assertTrue(UserData.getLogin());

		UserData.clear();
		// A second phone registers the same name again, so the app stays on the register screen
		// and nobody is logged in.
		Phone second = new Phone().quiet();
		second.boot();
		second.send("click register");
		second.send("type userText erin");
		second.send("type pass other");
		second.send("type pass_confirm other");
		second.send("type email e2@portal.example");
		assertShows(second.send("click commit") + second.send("wait 1"), "= toast: 用户名已被注册", "[RegisterActivity activity]");
		assertFalse(UserData.getLogin());
	}
}
