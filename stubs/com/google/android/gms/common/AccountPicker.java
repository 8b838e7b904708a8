/* Stand-in for Google sign-in's account picker (a sign-in service that can't be had), which the
   served Drive credential calls: the platform's account chooser. */
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class AccountPicker {
    public static Intent newChooseAccountIntent(Account selected, ArrayList<Account> allowed, String[] types,
                                                boolean alwaysPrompt, String description, String tokenType,
                                                String[] features, Bundle options) {
        return AccountManager.newChooseAccountIntent(selected, allowed, types, alwaysPrompt, description,
                tokenType, features, options);
    }
}
