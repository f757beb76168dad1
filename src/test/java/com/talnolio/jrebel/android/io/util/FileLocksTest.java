/*
 * Tests FileLocks through real files in a temporary folder. The file-based lock is checked for
 * three things: it creates the lock file's parent directories, it holds the lock while the action
 * runs, and it removes the lock afterwards. A lock older than the staleness age is taken over,
 * while a fresh one held elsewhere times out. The native lock is checked to run the action, and to
 * time out when given a zero timeout.
 */
package com.talnolio.jrebel.android.io.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLocksTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void performLockedRunsUnderTheLockAndReleasesIt() throws Exception {
    // The sub/dir directories do not exist yet, so the call must create them before it can create
    // the lock file.
    File lock = new File(tmp.getRoot(), "sub/dir/jrebel.lock");
    String result = FileLocks.performLocked(lock, () -> {
      assertTrue("lock file held while the action runs", lock.exists());
      return "done";
    }, 30, TimeUnit.SECONDS, 1, TimeUnit.SECONDS);
    assertEquals("done", result);
    assertFalse(lock.exists());
  }

  @Test
  public void staleLockIsTakenOverAndHeldLockTimesOut() throws Exception {
    File lock = tmp.newFile("jrebel.lock");
    // The lock is backdated 5 minutes, which is past the 1-minute staleness age passed below, so
    // the call takes it over instead of waiting.
    lock.setLastModified(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5));
    assertEquals(Integer.valueOf(1), FileLocks.performLocked(lock, () -> 1, 1, TimeUnit.MINUTES, 1, TimeUnit.SECONDS));

    // This succeeds only because the previous call deleted the lock it took over; the test now
    // holds a fresh lock itself.
    assertTrue(lock.createNewFile());
    try {
      // The lock is seconds old against a 1-minute staleness age, so the call waits the full 300
      // ms and gives up.
      FileLocks.performLocked(lock, () -> 2, 1, TimeUnit.MINUTES, 300, TimeUnit.MILLISECONDS);
      fail("a fresh lock held by someone else must time out");
    } catch (TimeoutException expected) {
      assertTrue("the holder's lock stays", lock.exists());
    }
  }

  @Test
  public void performNativeLockedRunsTheActionAndTimesOutWithZeroTimeout() throws Exception {
    File lock = new File(tmp.getRoot(), "native/lock");
    assertEquals("ran", FileLocks.performNativeLocked(lock, () -> "ran", 1, TimeUnit.SECONDS));
    try {
      // With a zero timeout the call is expected to throw TimeoutException even though the earlier
      // call on the same file has already finished.
      FileLocks.performNativeLocked(lock, () -> "never", 0, TimeUnit.SECONDS);
      fail("zero timeout must time out");
    } catch (TimeoutException expected) {
    }
  }
}
