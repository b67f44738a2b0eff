/*
 * Runs one pass of password checks and reports each finding by mail, a server alert and a journal
 * warning. run acknowledges notifications on the password-management and master-password channels,
 * then reports either expiry or impending expiry of the outbound master password, and separately
 * whether that master password or the admin account's password still has its default value. Checks
 * and dates delegate to OutboundPasswordAdministrator or the user manager, and texts come from one
 * shared email bundle. Any failure ends the pass and is logged as critical.
 */
package com.wm.app.b2b.server.util.security;

import com.zallador.is.alert.AlertConstants;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.resources.EmailMessageBundle;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Checks whether the outbound master password has expired or expires soon,
 * and whether the outbound master password or the administrator password
 * still has its default value. In each case it sends mail and emits an alert.
 */
public final class ExpiredMasterChecker implements Runnable {

	// Date format for master password expiration date ("last changed"):
	
	public static final String EXPIRE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss z";
	
	// For journal messages:
	
	private static final int MSG_MAJOR_CODE = 14;

    public void run() {
		try {
			// Both channels acknowledged here are the ones the later alerts in this pass emit to,
			// and this happens before any new alert is raised.
			Server.autoAcknowledgeNotifications(new int[] { AlertConstants.Channel.PasswordManagement.getId() });
			Server.autoAcknowledgeNotifications(new int[] { AlertConstants.Channel.MasterPassword.getId() });
			// The impending-expiry check runs only when the password is not already expired, so
			// one pass reports at most one of the two.
			if (isMasterExpired()) notifyExpiration();
			else if (doesMasterExpireSoon()) notifyImpendingExpiration();
			if (isOutboundMasterPasswordDefault()) notifyOutboundMasterPasswordDefault();
			if (isAdministratorPasswordDefault()) notifyAdministratorPasswordDefault();
		} catch (Throwable t) {
			String[] msgParams = new String[] { "check/notify master expiry", 
					t.getClass().getName(), t.getMessage() };
			JournalLogger.logCritical(39, MSG_MAJOR_CODE, msgParams);
		}
    }
    
    // Email/Alert message bundle:
    
	private static final String EMAIL_BUNDLE_NAME = EmailMessageBundle.class.getCanonicalName();
	/**
	 * Loaded once at class initialization with the default locale, unlike the date format in
	 * notifyExpiration, which uses the invoking locale.
	 */
	private static final ResourceBundle EMAIL_BUNDLE = ResourceBundle.getBundle(ExpiredMasterChecker.EMAIL_BUNDLE_NAME);	

    // Alert methods:
    
    private void notifyExpiration() throws PasswordManagerException {
		Locale loc = InvokeState.getCurrentLocale();
		SimpleDateFormat df = new SimpleDateFormat(ExpiredMasterChecker.EXPIRE_DATE_FORMAT, loc);
		Date expDate = getMasterLastChangedDate();
		int expireInterval = getMasterExpirationInterval();
		// One array feeds subject, body and journal: {0} is the last-changed date formatted in the
		// invoking locale, {1} the expiration interval as text.
		Object[] params = new Object[] { df.format(expDate), String.valueOf(expireInterval) };	
		generateAlertForExpiration(EmailMessageBundle.OPE_MASTER_EXPIRED_SUBJECT, params, EmailMessageBundle.OPE_MASTER_EXPIRED_BODY, params);
		JournalLogger.logWarning(25, MSG_MAJOR_CODE, params);		
    }
    
    private void notifyImpendingExpiration() throws PasswordManagerException {
		int daysToExpire = getDaysUntilMasterExpires();
		String[] params = new String[] { String.valueOf(daysToExpire) };	
		generateAlertForExpiration(EmailMessageBundle.OPE_MASTER_EXPIRES_SOON_SUBJECT, params, EmailMessageBundle.OPE_MASTER_EXPIRES_SOON_BODY, params);
		JournalLogger.logWarning(26, MSG_MAJOR_CODE, params);		
    }
    
	/**
	 * Notifies the admin about the default MasterPassword of 
	 * the OutboundPasswordStore.
	 * 
	 */
	private void notifyOutboundMasterPasswordDefault() {
		generateAlertForDefaultOutboundMasterPassword(EmailMessageBundle.OPE_MASTER_PASSWORD_DEFAULT_SUBJECT, EmailMessageBundle.OPE_MASTER_PASSWORD_DEFAULT_BODY);
		JournalLogger.logWarning(72, MSG_MAJOR_CODE, null);		
	}	

	/**
	 * Notifies the admin about the default password of 
	 * Administrator Account.
	 * 
	 */
	private void notifyAdministratorPasswordDefault() {
		generateAlertForDefaultAdministratorPassword(EmailMessageBundle.ADMIN_PASSWORD_DEFAULT_SUBJECT, EmailMessageBundle.ADMIN_PASSWORD_DEFAULT_BODY);
		JournalLogger.logWarning(73, MSG_MAJOR_CODE, null);		
	}
    
    /**
     * MessageFormat fills each {n} in a template with parameter n, e.g. params {"5"} turn "in {0}
     * days" into "in 5 days". The alert is Critical on the master-password channel, unlike the
     * Warning alerts for default passwords.
     */
    private void generateAlertForExpiration(String inSubjectMsgId, Object[] inSubjectParams, String inBodyMsgId, Object[] inBodyParams) {

		// Expired Master Password also emails the admin.
		
		String subjectForm = EMAIL_BUNDLE.getString(inSubjectMsgId);
		String subject = MessageFormat.format(subjectForm, inSubjectParams);

		String bodyForm = EMAIL_BUNDLE.getString(inBodyMsgId);
		String body = MessageFormat.format(bodyForm, inBodyParams);
		
		Server.sendMail(subject, body);
    	Server.emitAlert(AlertConstants.Channel.MasterPassword.getId(), AlertConstants.Severity.Critical, subject, body);
    }
    
    /**
     * Bundle strings are sent as they are, with no placeholders filled; only the alert channel
     * differs from the administrator variant below.
     */
    private void generateAlertForDefaultOutboundMasterPassword(String inSubjectMsgId, String inBodyMsgId) {    	
		String subject = EMAIL_BUNDLE.getString(inSubjectMsgId);
		String body = EMAIL_BUNDLE.getString(inBodyMsgId);
    	Server.sendMail(subject, body);		
		Server.emitAlert(AlertConstants.Channel.MasterPassword.getId(), AlertConstants.Severity.Warning, subject, body);
    }
    
    private void generateAlertForDefaultAdministratorPassword(String inSubjectMsgId, String inBodyMsgId) {    	
		String subject = EMAIL_BUNDLE.getString(inSubjectMsgId);
		String body = EMAIL_BUNDLE.getString(inBodyMsgId);
    	Server.sendMail(subject, body);		
		Server.emitAlert(AlertConstants.Channel.PasswordManagement.getId(), AlertConstants.Severity.Warning, subject, body);
    }

    private int getMasterExpirationInterval() throws PasswordManagerException {
		return OutboundPasswordAdministrator.getMasterExpirationInterval();	
	}
	
	private Date getMasterLastChangedDate() throws PasswordManagerException {
		return OutboundPasswordAdministrator.getMasterLastChangedDate();
	}
	
	private Date getMasterExpirationDate() throws PasswordManagerException {
		return OutboundPasswordAdministrator.getMasterExpirationDate();
	}
	
	private int getDaysUntilMasterExpires() throws PasswordManagerException {
		return OutboundPasswordAdministrator.getDaysUntilMasterExpires();
	}
	
	private boolean isMasterExpired() throws PasswordManagerException {
		return OutboundPasswordAdministrator.isMasterExpired();
	}
	
	private boolean doesMasterExpireSoon() throws PasswordManagerException {
		return OutboundPasswordAdministrator.doesMasterExpireSoon();
	}
	
	private boolean isOutboundMasterPasswordDefault() throws PasswordManagerException {
		return OutboundPasswordAdministrator.isMasterDefault();
	}
	
	private boolean isAdministratorPasswordDefault() {
		return getAdminUser().checkPassword("manage");
	}

	/**
	 * Uses the first member name of the admin group, falling back to the user named Administrator
	 * when the group, its name list or that first name is null. An empty name list makes
	 * firstElement throw, which run catches.
	 */
	private User getAdminUser() {
		Group adminGroup = UserManager.getAdminGroup();
		if (adminGroup != null) {
			Vector names = adminGroup.membershipNames();
			if (names != null) {
				String name = (String) names.firstElement();
				if (name != null) return (UserManager.getUser(name));
			}
		}
		return (UserManager.getUser("Administrator"));
	}
	
}
