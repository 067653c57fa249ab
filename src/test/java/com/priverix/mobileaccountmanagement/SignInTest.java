package com.priverix.mobileaccountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.priverix.mobileaccountmanagement.activities.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.IssuerServer;

@RunWith(AppTestRunner.class)
public class SignInTest {

    @Before
    public void servers() {
        Host.startServers();
    }

    @Test
    public void signInWithCredentialsOpensHome() {
        Activity home = Host.signInAlice();
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(Host.texts(home).contains("Welcome Alice"));
        assertEquals("2580", IssuerServer.bank().certificates().get(0).passcode);
    }
}
