package com.lanvitro.remote;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class SignInTest extends AppTest {
    @Test
    public void signsInToTheDashboard() {
        Activity main = signIn("ann@example.com", "Password1!");
        waitFor(() -> texts(main).contains("Living room"));
        System.out.println(texts(main));
    }
}
