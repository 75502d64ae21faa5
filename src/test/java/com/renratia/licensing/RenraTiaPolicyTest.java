package com.renratia.licensing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenraTiaPolicyTest {
    private static final byte[] SALT = new byte[20];

    @Test
    public void keepsTheLastAnswerObfuscatedAndAllowsOnlyWhileLicensed() {
        Context context = RuntimeEnvironment.getApplication();
        RenraTiaPolicy policy = new RenraTiaPolicy(context, new AESObfuscator(SALT, "com.renratia", "device-1"));
        // A policy with no kept answer must refuse access.
        assertFalse(policy.allowAccess());

        policy.processServerResponse(Policy.LICENSED);
        assertTrue(policy.allowAccess());
        // A new policy built from the same salt, package and device id must read back the answer
        // kept above.
        assertTrue(new RenraTiaPolicy(context, new AESObfuscator(SALT, "com.renratia", "device-1")).allowAccess());
        // An answer kept under another device's key does not unobfuscate.
        assertFalse(new RenraTiaPolicy(context, new AESObfuscator(SALT, "com.renratia", "device-2")).allowAccess());

        // A later refusal must replace the kept allowance.
        policy.processServerResponse(Policy.NOT_LICENSED);
        assertFalse(policy.allowAccess());
    }
}
