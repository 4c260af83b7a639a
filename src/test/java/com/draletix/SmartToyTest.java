/*
 * Two checks of SmartToy helpers: that unzip extracts a zip holding a folder entry and a file
 * under it, and that notification times outside the allowed hours are moved into the daytime. Each
 * test installs the test delegate first.
 */
package com.draletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(AppTestRunner.class)
public class SmartToyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		TestDelegate.install();
	}

	@Test
	public void unzipPutsFolderEntriesInsideTheDestination() throws Exception {
		File zip = tmp.newFile("pack.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The directory entry ending in "/" comes before its file, so the test passes only if
		// unzip makes it a directory inside dest rather than a file.
		out.putNextEntry(new ZipEntry("audio/"));
		out.putNextEntry(new ZipEntry("audio/a.txt"));
		out.write("hi".getBytes(StandardCharsets.UTF_8));
		out.close();
		File dest = new File(tmp.getRoot(), "pack");

		SmartToy.unzip(zip.getPath(), dest.getPath(), null);

		assertEquals("hi", new String(Files.readAllBytes(new File(dest, "audio/a.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void remindersAreMovedIntoTheDaytime() {
		Calendar at = Calendar.getInstance();
		// 03:00 is before the allowed hours, so the time moves to the morning of the same day, day
		// 10.
		at.set(2026, Calendar.JUNE, 10, 3, 0, 0);
		assertMovedToMorningOf(10, SmartToy.placeWithinNiceHoursForNotifications(at.getTime()));
		at.set(Calendar.HOUR_OF_DAY, 23);
		// 23:00 is past the allowed hours, so the time moves to the next morning, day 11.
		assertMovedToMorningOf(11, SmartToy.placeWithinNiceHoursForNotifications(at.getTime()));
		at.set(Calendar.HOUR_OF_DAY, 12);
		Date noon = at.getTime();
		// Noon already lies inside the allowed hours and comes back as an equal Date.
		assertEquals(noon, SmartToy.placeWithinNiceHoursForNotifications(noon));
	}

	private static void assertMovedToMorningOf(int day, Date moved) {
		Calendar at = Calendar.getInstance();
		at.setTime(moved);
		assertEquals(day, at.get(Calendar.DAY_OF_MONTH));
		int hour = at.get(Calendar.HOUR_OF_DAY);
		// Any hour from 9 up to, but not including, 11 is accepted, so the exact minute chosen is
		// not pinned.
		assertTrue(moved.toString(), hour >= 9 && hour < 11);
	}
}
