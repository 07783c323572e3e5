/*
 * Part of the start and the tests, not of the app: Robolectric's installer session reports success
 * at once, with no status, on commit. Here commit only keeps the status receiver, as Android's
 * installer does before the user confirms; Phone plays the installer and sends the status.
 */
package br.com.alvotec.fone.start;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallerSession extends ShadowPackageInstaller.ShadowSession {
    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        if (ReflectionHelpers.<Boolean>getField(this, "outputStreamOpen")) throw new SecurityException("OutputStream still open");
        ReflectionHelpers.setField(this, "statusReceiver", statusReceiver);
    }
}
