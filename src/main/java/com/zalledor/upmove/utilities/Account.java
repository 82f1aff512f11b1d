package com.zalledor.upmove.utilities;

import android.util.Log;

import com.zalledor.upmove.data.api.AccountData;
import com.zalledor.upmove.data.api.User;

/**
 * wrapper class for user data retrieved via the api
 */
public final class Account {
    //enum of the account types used in upmove app
    enum Type {
        /**
         * The numbers are the member type ids the API returns; the isX checks below compare
         * getMembertypeid() against them.
         */
        Lite(0), Appmover(1), Upmover(2), Intern(3), LiteSubscription(4);

        Type(int _value) {
            value = _value;
        }

        private int value;

        public boolean isType(int _typeValue) {
            return _typeValue == value;
        }

    }

    //current signed in user
    private User user;
    private AccountData account;

    public Account() {
        Log.i(Account.class.getSimpleName(), "Account initialized");
        account = null;
    }

    public final void set(AccountData _account) {
        Log.i(Account.class.getSimpleName(), "New account data " + (_account == null ? "RESET" : _account));
        account = _account;
        // The null check must come first because isDefault(AccountData) dereferences its argument.
        if (_account != null && isDefault() && !isUser()) {
            Log.w("Account", "Default user! " + isDefault());
        }
    }

    /**
     * @param _member main user profile
     */
    public final void set(User _member) {
        Log.i(Account.class.getSimpleName(), "New user data " + (_member == null ? "RESET" : _member));
        this.user = _member;
    }

    /**
     * False when no account data is set.
     */
    public final boolean isUser() {
        return isUser(account);
    }

    /**
     * @return true if user credentials of a real user are used
     */
    public static final boolean isUser(AccountData _account) {
        return (_account != null && _account.getName() != null && _account.getEmail() != null &&
                    !"apiuser".equalsIgnoreCase(_account.getEmail()) &&
                    !"apiuser".equalsIgnoreCase(_account.getName()));
    }

    public final boolean isDefault() {
        return isDefault(account);
    }
    
    /**
     * @return true if user credentials of the dummy user account are used
     */
    public static final boolean isDefault(AccountData _account) {
        return (_account.getEmail() == null || _account.getName() == null || ("apiuser"
            .equalsIgnoreCase(_account.getEmail()) && "apiuser"
            .equalsIgnoreCase(_account.getName())));
    }

    /**
     * @return true if user is a appmover (according to the information received from
     * the upmove api, varification needed)
     */
    public final boolean isAppMover() {
        return account != null && account.getMembertypeid() != null &&
            Type.Appmover.isType(account.getMembertypeid());
    }

    /**
     * @return true if user is a lite user (according to the information received from
     * the upmove api, varification needed)
     */
    public final boolean isLite() {
        // With no account or no member type id, the user is treated as Lite.
        return account == null || account.getMembertypeid() == null ||
            Type.Lite.isType(account.getMembertypeid());
    }

    /**
     * @return true if user is a upmover (according to the information received from
     * the upmove api, varification needed)
     */
    public final boolean isUpMover() {
        // Intern accounts also count as Upmover.
        return account != null && account.getMembertypeid() != null && (Type.Upmover.isType(account.getMembertypeid()) || Type.Intern.isType(account.getMembertypeid()));
    }

    /**
     *
     * @return true if user is a lite user with subscription (according to the information received from
     * the upmove api, varification needed)
     */
    public final boolean isLiteWithSubscription() {
        return account != null && account.getMembertypeid() != null &&
            Type.LiteSubscription.isType(account.getMembertypeid());
    }

    /**
     * The profile getters return "" and the numeric ones 0 while no data is set.
     */
    public String avatarUrl() {
        return user == null ? "" : user.getImageUrl();
    }

    public String username() {
        return user == null ? "" : user.getNickName();
    }

    public String firstname() {
        return user == null ? "" : user.getFirstName();
    }

    public String lastname() {
        return user == null ? "" : user.getLastName();
    }

    public String email() {
        return user == null ? "" : user.getEmail();
    }

    public Integer points() {
        return account == null ? 0 : account.bonusPoints();
    }

    public Float rating() {
        return user == null ? 0f : user.getRating();
    }
}
