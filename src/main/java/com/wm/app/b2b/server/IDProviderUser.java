package com.wm.app.b2b.server;

import com.zallador.is.oidc.IdProvider;
import com.zallador.is.oidc.IdProviderHelper;
import com.zallador.is.oidc.store.IdProviderStore;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Additional user information associated with an idprovider user account
 */
public class IDProviderUser extends User {


    /**
     * Claim name to its values. A TreeMap keeps names sorted, so getIdTokenClaims and
     * getUserInfoClaims always list claims in name order.
     */
    private TreeMap<String, List<String>> idTokenClaims = new TreeMap<String, List<String>>(),
            userInfoClaims = new TreeMap<String, List<String>>();

    /**
     * The associated identity provider that this id maps to
     */
    private String identityProvider;

    public IDProviderUser() {
    }

    /**
     * Constructor
     *
     * @param name
     */
    public IDProviderUser(String name) {
        super(name);
    }

    /**
     * Returns the identity provider that this ID maps to
     *
     * @return String identityProvider
     */
    public String getIdentityProvider() {
        return identityProvider;
    }

    /**
     * Sets the identity provider that this ID maps to
     *
     * @param identityProvider
     */
    public void setIdentityProvider(String identityProvider) {
        this.identityProvider = identityProvider;
    }

    /**
     * Adds a list of values for a token claim for a user
     *
     * @param claimName   String
     * @param claimValues List of String
     */
    public void addIdToken(String claimName, List<String> claimValues) {
        idTokenClaims.put(claimName, claimValues);
    }

    /**
     * Adds a string that contains a list of comma separated values for claim
     * values
     *
     * @param claimName   String
     * @param claimValues String List of token claim values
     */
    public void addIdToken(String claimName, String claimValues) {
        String v;
        // The existing list is cleared and reused, so any caller holding it from an earlier add
        // sees it replaced too.
        List<String> claims = idTokenClaims.get(claimName);
        if (claims == null)
            claims = new ArrayList<String>();
        else
            claims.clear();

        // The clear above happens before this check, so a null claimValues empties an existing
        // claim's list but leaves the name in the map.
        if (claimName == null || claimValues == null) {
            return;
        }
        // Only commas separate values and empty tokens are dropped, so "a,,b,a" stores [a, b].
        // Spaces are kept as part of a value.
        StringTokenizer tokens = new StringTokenizer(claimValues, ",");


        while (tokens.hasMoreTokens()) {
            v = tokens.nextToken();
            if (!claims.contains(v))
                claims.add(v);

        }
        idTokenClaims.put(claimName, claims);
    }

    /**
     * Removes all the token claim values for a user with matching claim name
     *
     * @param claimName String claimname
     */
    public void removeIdTokenClaim(String claimName) {
        if (claimName == null)
            return;

        idTokenClaims.remove(claimName);
    }

    /**
     * Removes a single claim token value
     *
     * @param claimName
     * @param claimValue
     */
    public void removeIdTokenClaimValue(String claimName, String claimValue) {
        if (claimName == null || claimValue == null)
            return;
        List<String> claims = idTokenClaims.get(claimName);
        if (claims == null)
            return;
        claims.remove(claimValue);
        // Putting the same list back changes nothing in the map; an emptied list keeps the claim
        // name present.
        idTokenClaims.put(claimName, claims);
    }


    /**
     * Returns true if the number of id token claims defined for this user equals the passed in count
     *
     * @return boolean
     */
    public boolean tokenMatchAll(int elements) {
        if (idTokenClaims.size() != elements)
            return false;
        else
            return true;
    }

    /**
     * Returns true if the number of user info claims defined for this user equals the passed in count
     *
     * @return boolean
     */
    public boolean userInfoMatchAll(int elements) {
        if (userInfoClaims.size() != elements)
            return false;
        else
            return true;
    }

    /**
     * Checks if this user has a specific claim name and value for one of
     * its claim names
     *
     * @param claimName
     * @param claimValue
     * @return boolean true if the claim name exists and one of its values equals passed in claimValue
     */
    public boolean hasIdTokenClaim(String claimName, String claimValue) {
        boolean rc = false;
        List<String> claims;

        // With no id token claims defined, every check passes, even for a null name or value.
        if (idTokenClaims.size() == 0)
            return true;

        if (claimName == null || claimValue == null)
            return rc;
        claims = idTokenClaims.get(claimName);
        if (claims == null)
            return rc;

        // Empty lists come from clearing or removing every value; they count as no match.
        if (claims.size() == 0)
            return false;
        else {
            rc = claims.contains(claimValue);
        }

        return rc;
    }

    /**
     * Checks to see if this user contains a specific claim
     *
     * @param claimName
     * @return boolean true if this user has a claim matching passed in claimName
     */
    public boolean idTokenClaimExists(String claimName) {
        List<String> claims;

        if (idTokenClaims.size() == 0)
            return false;

        if (claimName == null)
            return false;
        claims = idTokenClaims.get(claimName);
        if (claims != null)
            return true;
        else
            return false;

    }

    /**
     * Checks to see if this user contains a specific userinfo claim
     *
     * @param claimName
     * @return boolean true if this user has a claim matching passed in claimName
     */
    public boolean userInfoClaimExists(String claimName) {
        List<String> claims;
        if (userInfoClaims.size() == 0)
            return false;

        if (claimName == null)
            return false;
        claims = userInfoClaims.get(claimName);
        if (claims != null)
            return true;
        else
            return false;

    }

    /**
     * Returns true if map indicates user has claims
     *
     * @return boolean
     */
    public boolean hasIdTokenClaims() {
        if (idTokenClaims.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Returns true if the passed in claim name has at least one value
     *
     * @param claimName
     * @return boolean
     */
    public boolean hasIdTokenClaimValues(String claimName) {
        if (claimName == null)
            return false;

        List<String> claims = idTokenClaims.get(claimName);
        if (claims == null)
            return false;

        if (claims.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Returns all the ID token claims for a user as a Values[]
     *
     * @return Values[] With keys tokenname & tokenvalues
     */
    public Values[] getIdTokenClaims() {

        List<Values> allClaims = new ArrayList<Values>();
        Iterator<String> keys = idTokenClaims.keySet().iterator();

        while (keys.hasNext()) {
            Values claim = new Values();
            String key = keys.next();
            List<String> values = idTokenClaims.get(key);
            // Claims whose value list is empty are left out, so a name with no values does not
            // survive a save and reload through setValue.
            if (values.size() > 0) {
                claim.put("tokenname", key);
                claim.put("tokenvalues", getClaimsAsString(values));
                allClaims.add(claim);
            }

        }
        Values[] claimVals = new Values[allClaims.size()];
        claimVals = allClaims.toArray(claimVals);

        return claimVals;
    }

    /**
     * Each entry goes through addIdToken, which replaces any values already held under the same
     * name rather than merging. A null array is ignored.
     */
    private void setIdTokenClaims(Values[] claimsIn) {
        String key, value;

        if (claimsIn != null) {
            for (Values claim : claimsIn) {
                key = claim.getString("tokenname");
                value = claim.getString("tokenvalues");
                addIdToken(key, value);
            }
        }
    }


    private void setUserInfoClaims(Values[] claimsIn) {
        String key, value;

        // The provider flag is set only when at least one entry arrives, even if every entry is
        // then skipped for a null name or value.
        if (claimsIn != null && claimsIn.length > 0) {
            for (Values claim : claimsIn) {
                key = claim.getString("infoname");
                value = claim.getString("infovalues");
                addUserInfo(key, value);
            }
            setUserReferencesUserInfo(true);
        }
    }


    /**
     * Converts List of values to a comma separated string
     *
     * @param claimValues
     * @return String
     */
    private String getClaimsAsString(List<String> claimValues) {
        // Joins with commas and drops the trailing one: [a, b] gives "a,b", an empty list gives
        // "". This is the reverse of the tokenizing in addIdToken and addUserInfo.
        String val = "", values[];
        values = new String[claimValues.size()];
        if (values.length > 0) {
            claimValues.toArray(values);
            StringBuffer buf = new StringBuffer();
            for (String v : values) {
                buf.append(v).append(",");
            }
            val = buf.toString();
            val = val.substring(0, val.length() - 1);
        }
        return val;
    }

    /**
     * Adds a list of a user info claim for a user
     *
     * @param infoName
     * @param claimValues
     */
    public void addUserInfo(String infoName, List<String> claimValues) {
        // Unlike the String overload, this does not mark the provider as referencing user info.
        userInfoClaims.put(infoName, claimValues);
    }

    /**
     * Adds a string that contains a list of comma separated claim values for a user
     * values
     *
     * @param claimName   String
     * @param claimValues String List of user info claim
     */
    public void addUserInfo(String claimName, String claimValues) {
        String v;
        List<String> claims;
        // Unlike addIdToken, the check comes before the clear, so null input leaves existing
        // values untouched.
        if (claimName == null || claimValues == null) {
            return;
        }

        claims = userInfoClaims.get(claimName);
        if (claims == null)
            claims = new ArrayList<String>();
        else
            claims.clear();

        StringTokenizer tokens = new StringTokenizer(claimValues, ",");
        while (tokens.hasMoreTokens()) {
            v = tokens.nextToken();
            if (!claims.contains(v))
                claims.add(v);

        }
        userInfoClaims.put(claimName, claims);
        // Marks the provider as having users that reference user info; this may save the provider
        // store.
        setUserReferencesUserInfo(true);
    }

    /**
     * Removes all the user info claims for a user with matching claim name
     *
     * @param claimName String claimname
     */
    public void removeUserInfoClaim(String claimName) {
        if (claimName == null)
            return;

        userInfoClaims.remove(claimName);
        // Only the last removal can clear the provider flag. Emptying one claim's values through
        // removeUserInfoClaimValue never does.
        if (userInfoClaims.isEmpty()) {
            checkIfLastUserInfoReferenceWasRemoved();
        }
    }

    /**
     * Removes a single claim info value
     *
     * @param claimName
     * @param claimValue
     */
    public void removeUserInfoClaimValue(String claimName, String claimValue) {
        if (claimName == null || claimValue == null)
            return;
        List<String> claims = userInfoClaims.get(claimName);
        if (claims == null)
            return;
        claims.remove(claimValue);
        userInfoClaims.put(claimName, claims);
    }


    /**
     * Checks if this user has a specific claim info name and value for one of
     * its claim names
     *
     * @param claimName
     * @param claimValue
     * @return boolean true if the claim name exists and one of its values equals passed in claimValue
     */
    public boolean hasUserInfoClaim(String claimName, String claimValue) {
        boolean rc = false;
        List<String> claims;
        // With no user info claims defined, every check passes, even for a null name or value.
        if (userInfoClaims.size() == 0)
            return true;

        if (claimName == null || claimValue == null)
            return rc;
        claims = userInfoClaims.get(claimName);
        if (claims == null)
            return rc;
        if (claims.size() == 0)
            return false;
        else {
            rc = claims.contains(claimValue);
        }

        return rc;
    }

    /**
     * Returns true if map indicates user has claims
     *
     * @return boolean
     */
    public boolean hasUserInfoClaims() {
        if (userInfoClaims.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Returns true if the passed in user info claim name has at least one value
     *
     * @param claimName
     * @return boolean
     */
    public boolean hasUserInfoClaimValues(String claimName) {
        if (claimName == null)
            return false;

        List<String> claims = userInfoClaims.get(claimName);
        if (claims == null)
            return false;


        if (claims.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Returns all the user info claims for a user as a Values[]
     *
     * @return Values[] With keys infoname & infovalues
     */
    public Values[] getUserInfoClaims() {

        List<Values> allClaims = new ArrayList<Values>();
        Iterator<String> keys = userInfoClaims.keySet().iterator();

        while (keys.hasNext()) {
            Values claim = new Values();
            String key = keys.next();
            List<String> values = userInfoClaims.get(key);
            if (values.size() > 0) {
                claim.put("infoname", key);
                claim.put("infovalues", getClaimsAsString(values));
                allClaims.add(claim);
            }

        }
        Values[] claimVals = new Values[allClaims.size()];
        claimVals = allClaims.toArray(claimVals);

        return claimVals;
    }


    /**
     * Returns the value of a public field whose name is 'key'
     *
     * @param key
     * @return the field value
     */
    @Override
    public Object getValue(String key) {

        // A null key throws NullPointerException here.
        if (key.equals("provider")) {
            return getIdentityProvider();
        } else if (key.equals("idtokenclaims")) {
            return getIdTokenClaims();
        } else if (key.equals("userinfoclaims")) {
            return getUserInfoClaims();
        } else {
            return super.getValue(key);
        }

    }

    /**
     * Sets the value of a public field whose name is 'key'
     *
     * @param key
     * @param value
     */
    @Override
    public void setValue(String key, Object value) {

        if (key.equals("provider")) {
            // A non-String value throws ClassCastException.
            setIdentityProvider((String) value);
        } else if (key.equals("idtokenclaims")) {

            // Values of any other type are ignored without error.
            if (value instanceof Values[])
                setIdTokenClaims((Values[]) value);
        } else if (key.equals("userinfoclaims")) {
            if (value instanceof Values[])
                setUserInfoClaims((Values[]) value);
        } else {
            super.setValue(key, value);
        }
    }

    /**
     * Returns a String[] that contains an entry for each public field.
     * <p/>
     * This allows code to enumerate all the keys
     *
     * @return new array of keys
     */
    @Override
    public String[] getValueKeys() {

        // Parent keys come first, then the three keys handled in getValue and setValue.
        String[] tmp = super.getValueKeys();
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < tmp.length; i++) {
            list.add(tmp[i]);
        }
        list.add("provider");
        list.add("idtokenclaims");
        list.add("userinfoclaims");
        return list.toArray(new String[0]);
    }

    /**
     * Writes the provider store only when the flag really changes. An unknown provider is skipped
     * without error.
     */
    private void setUserReferencesUserInfo(boolean flag) {
        IdProvider provider = IdProviderStore.getProvider(getIdentityProvider());
        if (provider == null) {
            return;
        }
        if (flag == provider.userReferencesUserInfo()) {
            return;
        }

        provider.setUserReferencesUserInfo(flag);
        try {
            IdProviderStore.saveProvider(provider, getIdentityProvider());
        } catch (Exception ex) {
            // The message is built but its result is not used; only the exception itself is
            // logged.
            BundleUtil.getString(IdProviderHelper.getBundle(), "ISS.0019.7017", getIdentityProvider());
            Server.logError(ex);
        }
    }

    /**
     * Clears the provider flag only when no user of this provider still has user info claims.
     * provider is used without a null check, unlike in setUserReferencesUserInfo.
     */
    private void checkIfLastUserInfoReferenceWasRemoved() {
        IdProvider provider = IdProviderStore.getProvider(getIdentityProvider());
        IDProviderUser[] allusers = UserManager.getAllProviderUsers(getIdentityProvider());
        boolean hasClaims = false;
        for (IDProviderUser user : allusers) {
            if (user.hasUserInfoClaims()) {
                hasClaims = true;
                break;
            }
        }
        if (!hasClaims && provider.userReferencesUserInfo()) {
            setUserReferencesUserInfo(false);
        }
    }
}
