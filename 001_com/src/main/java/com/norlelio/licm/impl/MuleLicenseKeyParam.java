package com.norlelio.licm.impl;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.ftp.LicenseParam;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for storing Mule license parameters.
 */
public final class MuleLicenseKeyParam implements LicenseParam
{

   /* Support contact information, used as the holder of the evaluation license.
   */
   private static final String NORLELIO = "Example Vendor";
   private static final String SUPPORT_EMAIL_ADDR = "support@vendor.example";
   public static final String NORLELIO_SUPPORT = "Example Vendor Support";

   //Deal with MULE_HOME and MULE_BASE lookups
   private static final String MULE_HOME_ENV_VAR = "%MULE_HOME%";
   private static final String MULE_HOME_PROPERTY = "mule.home";
   private static final String CONF_DIR = "conf";
   private static final String MULE_BASE_ENV_VAR = "%MULE_BASE%";
   private static final String MULE_BASE_PROPERTY = "mule.base";


   private static final Logger logger = LoggerFactory.getLogger(MuleLicenseKeyParam.class);


   /**
    * getFTPDays returns this as the evaluation length in days.
    */
   private static final int THIRTY_DAY_EVALUATION = 30;
   /**
    * The license subject.
    */
   private final String subject;

   /**
    * A {@link Preferences} node for the
    * preferences of the added product license key and information
    */
   private final Preferences preferences;

   private final KeyStoreParam keyStoreParam;

   private final CipherParam cipherParam;

   private final KeyStoreParam ftpKeyStoreParam;

   public MuleLicenseKeyParam(
           final String subject,
           final Preferences preferences,
           final KeyStoreParam keyStoreParam,
           final CipherParam cipherParam)
   {
      this.subject = subject;
      this.preferences = preferences;
      this.keyStoreParam = keyStoreParam;
      this.cipherParam = cipherParam;
      // The evaluation key store always comes from TrueLicenseHelper constants and is resolved
      // relative to this class. It does not depend on the keyStoreParam argument.
      ftpKeyStoreParam = new DefaultKeyStoreParam(getClass(), TrueLicenseHelper.PUBLIC_KEYSTORE, TrueLicenseHelper.EVAL_ALIAS, TrueLicenseHelper.STORE_PASSWORD, TrueLicenseHelper.KEY_PASSWORD);
   }

   @Override
   public String getSubject()
   {
      return subject;
   }

   @Override
   public Preferences getPreferences()
   {
      return preferences;
   }

   @Override
   public KeyStoreParam getKeyStoreParam()
   {
      return keyStoreParam;
   }

   /**
    * @return CipherParam
    */
   @Override
   public CipherParam getCipherParam()
   {
      return cipherParam;
   }


   /**
    * Builds the content of the evaluation license, issued now to the support contact.
    * @return LicenseContent
    */
   @Override
   public LicenseContent createFTPLicenseContent(){
      // Only subject, holder, issuer and issue date are set here. No expiry is set; the evaluation
      // length is reported separately by getFTPDays.
      LicenseContent content  = new LicenseContent();
      content.setSubject(TrueLicenseHelper.EE_LICENSE_SUBJECT);
      X500Principal licenseHolder = getContactDetails();
      content.setHolder(licenseHolder);

      X500Principal licenseIssuer = TrueLicenseHelper.getIssuerDetails();
      content.setIssuer(licenseIssuer);

      // The issue date is the moment of the call, so each call gives a different date.
      content.setIssued(new Date());

      return content;


   }

   /**
    * Number of days the evaluation license remains active.
    * @return number of evaluation days
    */
   @Override
   public int getFTPDays()
   {
      return THIRTY_DAY_EVALUATION;
   }

   /**
    * Key store used to verify the evaluation license.
    * @return KeyStoreParam
    */
   @Override
   public KeyStoreParam getFTPKeyStoreParam()
   {
      return ftpKeyStoreParam;
   }

   /**
    * Persists the license preferences once an evaluation license is granted.
    *
    * @param licenseContent content of license being granted under evaluator provisions
    */
   @Override
   public void ftpGranted(LicenseContent licenseContent){

      // This only flushes the fixed node and writes nothing to it. A failure is logged without the
      // exception and is not rethrown, so the grant is not aborted.
      Preferences preferences = getPreferences().node("/com/norlelio/licm");
      try {
         preferences.flush();
         logger.debug("Created 30 day FTP evaluation license as no existing license file was found");
      } catch (Exception e) {
         logger.error("Error creating FTP license");
      }
   }


   @Override
   public boolean isFTPEligible(){

      File muleBaseConf = lookupMuleBaseConf();
      // Eligibility depends only on the marker file existing in the resolved conf folder. Deleting
      // it through removeFTPEligibility ends eligibility.
      return new File(muleBaseConf, TrueLicenseHelper.EVAL_MARKER_FILE).exists();
   }

   @Override
   public void removeFTPEligibility(){
      File muleBaseConf = lookupMuleBaseConf();
      boolean success = new File(muleBaseConf, TrueLicenseHelper.EVAL_MARKER_FILE).delete();
      // delete returns false both when the file is absent and when deletion fails. Either way,
      // only a warning is logged.
      if(! success){
         logger.warn("Couldn't delete eval marker file!");
      }
   }

   /**
    * Builds the holder's distinguished name from the support constants. X500Principal throws
    * IllegalArgumentException if the assembled name cannot be parsed.
    */
   private X500Principal getContactDetails(){
      X500Principal contactDetails = null;

      //Marshal up the support contact into the holder
      StringBuffer dnBuffer = new StringBuffer();
      //name
      dnBuffer.append("CN=").append(MuleLicenseKeyParam.NORLELIO_SUPPORT).append(", ");
      //organizational unit
      dnBuffer.append("OU=").append(MuleLicenseKeyParam.NORLELIO_SUPPORT).append(", ");
      //company
      dnBuffer.append("O=").append(MuleLicenseKeyParam.NORLELIO).append(", ");
      //email
      dnBuffer.append("UID=").append(MuleLicenseKeyParam.SUPPORT_EMAIL_ADDR).append(", ");
      //location
      dnBuffer.append("L=").append(MuleLicenseKeyParam.SUPPORT_EMAIL_ADDR).append(", ");
      //country
      dnBuffer.append("C=").append("US");

      String contactName = new String(dnBuffer);
      contactDetails = new X500Principal(contactName);

      return contactDetails;

   }

   //Deal with MULE_HOME and MULE_BASE lookups

   private File lookupMuleBaseConf(){

      // Resolves the conf folder under mule.base, else under mule.home, else under the working
      // directory. A blank property counts as unset, as does one still holding the literal
      // %MULE_HOME% or %MULE_BASE% text.
      File muleHome = null;
      String muleHomeVar = System.getProperty(MULE_HOME_PROPERTY);
      if(muleHomeVar != null && ! muleHomeVar.trim().equals("") && ! muleHomeVar.equals(MULE_HOME_ENV_VAR)){
         try
         {
            muleHome = new File(muleHomeVar).getCanonicalFile();
         } catch (IOException e)
         {
            logger.error("Problem with " + MULE_HOME_PROPERTY + "!", e);
         }
      }
      // mule.home must be an existing directory. A canonicalisation failure also falls back to ./.
      if(muleHome == null || ! muleHome.exists() || ! muleHome.isDirectory()){
         logger.debug(MULE_HOME_PROPERTY + " does not exist, defaulting to ./");
         muleHome = new File("." + File.separator);
      }
      File muleBase = null;
      File muleBaseConf = null;
      String muleBaseVar = System.getProperty(MULE_BASE_PROPERTY);
      if(muleBaseVar != null && ! muleBaseVar.trim().equals("") && ! muleBaseVar.equals(MULE_BASE_ENV_VAR)){
         try {
            muleBase = new File(muleBaseVar).getCanonicalFile();
         } catch (IOException e) {
            logger.error("Problem with " + MULE_BASE_PROPERTY + "!", e);
         }
      }
      // mule.base is not checked for existence. A missing directory gives a conf path where the
      // marker is never found.
      if(muleBase == null){
         muleBase = muleHome;  //if muleBase could not be found, try the mule Home....
      }
      muleBaseConf = new File(muleBase, CONF_DIR);
      return muleBaseConf;
   }




}
