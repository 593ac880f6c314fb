package com.selvono;

import static org.junit.Assert.*;

import android.app.Activity;

import com.selvono.activity.MainFragmentActivity;

import org.junit.Test;

public class StartTest extends StandInTest {
	@Test
	public void guestStartShowsMainScreen() throws Exception {
		Activity welcome = start();
		MainFragmentActivity main = next(welcome, MainFragmentActivity.class);
		assertNotNull(main);
	}
}
