package net.lanmetia.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

/**
 * Finds the user's e-mail address among the device accounts, to prefill the forms.
 */
public class UserEmailFetcher {

    public UserEmailFetcher() {
    }

    /**
     * Returns the name of the first account that looks like an e-mail address, or null when there
     * is none or the accounts cannot be read.
     */
    public String getEmail(Context context) {
        try {
            // Lists only the accounts this app may see, so the result can be empty; a refused
            // permission ends in the catch.
            Account[] accounts = AccountManager.get(context).getAccounts();
            if (accounts == null) {
                return null;
            }
            for (Account account : accounts) {
                // The first match in the order AccountManager returns wins; names that are not
                // addresses are skipped.
                if (account.name != null && Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    return account.name;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
