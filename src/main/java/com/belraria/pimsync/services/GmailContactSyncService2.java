/*
 * Keeps the device's contacts and contact groups in step with a Google Contacts account through
 * the GData contacts and groups feeds. setup must run first. It logs in, sets the auth token on
 * the shared ContactsService, and fills the default set and the two group maps that the conversion
 * code reads. fetchChanges pages through the server feed from the last sync key, turns each
 * ContactEntry into a GmailContact with copyFieldsToContact, then downloads pending photos.
 * sendChanges walks the local sync events and inserts, updates or deletes server entries, filling
 * them with copyFieldsToEntry. Rel URIs and local label numbers are translated through the static
 * tables and lookup.
 */
package com.belraria.pimsync.services;

import com.google.gdata.client.Query;
import com.google.gdata.client.Service;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.Content;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.Link;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.data.contacts.GroupMembershipInfo;
import com.google.gdata.data.extensions.Email;
import com.google.gdata.data.extensions.ExtendedProperty;
import com.google.gdata.data.extensions.Im;
import com.google.gdata.data.extensions.OrgName;
import com.google.gdata.data.extensions.OrgTitle;
import com.google.gdata.data.extensions.Organization;
import com.google.gdata.data.extensions.PostalAddress;
import com.google.gdata.util.ContentType;
import com.google.gdata.util.InvalidEntryException;
import com.google.gdata.util.PreconditionFailedException;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;
import com.belraria.accounts.Account;
import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.luna.message.RdxReport;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.activerecord.SyncEvent;
import com.belraria.oasis.activerecord.SyncSession;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactPoint;
import com.belraria.pim.ContactSet;
import com.belraria.pim.ContactUrl;
import com.belraria.pim.CustomContactField;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.FreeformLocation;
import com.belraria.pim.GmailContact;
import com.belraria.pim.IMName;
import com.belraria.pim.LocalDate;
import com.belraria.pim.Location;
import com.belraria.pim.LoginException;
import com.belraria.pim.PhoneNumber;
import com.belraria.pimsync.PIMSyncService;
import com.belraria.pimsync.QuickDialSaver;
import com.belraria.pimsync.data.GmailContactSet;
import com.belraria.pimsync.transports.GDataTransport;
import com.belraria.service.login.LoginResult;
import com.wibozi.contacted.ContactedGroup;
import com.wibozi.contacted.ContactedInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GmailContactSyncService2 extends GoogleSyncService2 implements ContactSyncService {
	/**
	 * Shared by every server call. It is created and given the auth token in setup, so no fetch or
	 * send may run before setup.
	 */
	private ContactsService service;
	/**
	 * Contact feed for the signed-in user's full projection; both queries and inserts go to this
	 * URL.
	 */
	private URL feedUrl;
	private URL groupsUrl;
	
	/**
	 * Local set tied to the server group whose system id is "Contacts", and the only folder
	 * getFolders hands to the sync. Its remote id stays null if setup never finds that group.
	 */
	private GmailContactSet defaultSet;
	/**
	 * Both maps are rebuilt in setup from every GmailContactSet in the account folder. The
	 * remote-id map turns an entry's group hrefs into local sets on download. The local-id map
	 * turns a local set id back into a group href on upload.
	 */
	private HashMap<String, GmailContactSet> gmailGroupsByRemoteId;
	private HashMap<String, GmailContactSet> gmailGroupsByLocalId;

	
	public static final String APP_NAME = "Palm-Sync-0.1";
	private static final String BASE_URL = "https://www.google.com/m8/feeds/contacts/";
	private static final String BASE_GROUPS_URL = "https://www.google.com/m8/feeds/groups/";
	/**
	 * Rel and content type that pick out a contact's photo link in an entry; used both to read and
	 * to write photos.
	 */
	private static final String REL_CONTACT_PHOTO = "http://schemas.google.com/contacts/2008/rel#photo";
	private static final String CONTENT_TYPE_CONTACT_PHOTO = "image/*";
	private static final String GROUP_MY_CONTACTS = "Contacts";
	/**
	 * Rel used when a local label number has no row in its table.
	 */
	private static final String DEFAULT_REL = "http://schemas.google.com/g/2005#other";

	/**
	 * Pairs a GData phone rel with a local label number. lookup scans rows in order and returns
	 * the first match. So label 6 maps to "#work_fax", while both "#work_fax" and "#fax" map back
	 * to 6.
	 */
	private static final Object[][] TABLE_PHONE_REL = new Object[][] {
		{"http://schemas.google.com/g/2005#home",    0},
		{"http://schemas.google.com/g/2005#work",    1},
		{"http://schemas.google.com/g/2005#other",   2},
		{"http://schemas.google.com/g/2005#mobile",  3},
		{"http://schemas.google.com/g/2005#pager",   4},
		{"http://schemas.google.com/g/2005#main",    7},
		{"http://schemas.google.com/g/2005#home_fax",5},
		{"http://schemas.google.com/g/2005#work_fax",6},
		{"http://schemas.google.com/g/2005#fax",     6},
	};
	
	/**
	 * Label numbers 0, 1 and 2 stand for home, work and other for emails and IM names. Unknown
	 * rels fall back to 2 in the add methods.
	 */
	private static final Object[][] TABLE_GENERIC_REL = new Object[][] {
		{"http://schemas.google.com/g/2005#home",    0},
		{"http://schemas.google.com/g/2005#work",    1},
		{"http://schemas.google.com/g/2005#other",   2},
	};
	
	private static final Object[][] TABLE_ADDR_REL = new Object[][] {
		{"http://schemas.google.com/g/2005#home",    0},
		{"http://schemas.google.com/g/2005#work",    1},
		{"http://schemas.google.com/g/2005#other",   2},
	};
	
	/**
	 * Pairs a GData IM protocol with a local service name, e.g. "gmail" with "#GOOGLE_TALK". Names
	 * missing from the table pass through unchanged in both directions.
	 */
	private static final Object[][] TABLE_IM_PROTOCOL = new Object[][] {
		{"http://schemas.google.com/g/2005#AIM",          "aol"},
		{"http://schemas.google.com/g/2005#MSN",          "msn"},
		{"http://schemas.google.com/g/2005#YAHOO",        "yahoo"},
		{"http://schemas.google.com/g/2005#SKYPE",        "skype"},
		{"http://schemas.google.com/g/2005#QQ",           "qq"},
		{"http://schemas.google.com/g/2005#GOOGLE_TALK",  "gmail"},
		{"http://schemas.google.com/g/2005#ICQ",          "icq"},
		{"http://schemas.google.com/g/2005#JABBER",       "jabber"},
	};

	/**
	 * Extended property names that hold local URLs (a JSON array) and the miscellaneous fields (a
	 * JSON object) on the server entry. copyKnownExtraFieldsFromEntryToContact parses them back.
	 */
	private static final String PROPERTY_URLS = "PALM_URLS";
	private static final String PROPERTY_MISC = "PALM_MISC";
	
	/**
	 * Returns the first GmailContactSet in the account's folder. If there is none, it creates one
	 * and pushes it through the given batch; setup passes a null batch.
	 */
	public static GmailContactSet generateDefaultSet(Batch b, Account account) throws ActiveRecordException {
		GmailContactSet set = ActiveRecord.findFirst(account.getFolder().sqlAll(GmailContactSet.class));
		if (set == null) {
			set = new GmailContactSet();
			account.getFolder().push(b, set);
		}
		return set;
	}
	
	/**
	 * Logs in, points the service at the "default/full" contact and group feeds, and mirrors the
	 * server's groups into local sets. A group-fetch failure is logged and returns false, as the
	 * sync needs the group maps. Bad credentials throw LoginException; other login failures return
	 * false.
	 */
	protected boolean setup(Account account) throws IOException, ActiveRecordException, LoginException {
		boolean success = false;
		try {
			defaultSet = generateDefaultSet(null, account);
			service = new ContactsService(APP_NAME);
			// Both timeouts are in milliseconds, so each request waits at most 30 seconds to
			// connect and 30 seconds per read.
			service.setConnectTimeout(30000);
			service.setReadTimeout(30000);
			feedUrl = new URL(BASE_URL + "default/full");
			groupsUrl = new URL(BASE_GROUPS_URL + "default/full");
			
			// Missing credentials end setup before any login, and it returns false.
			if (account.getLogin() == null ||
					account.getPassword() == null) {
				return false;
			}
			LoginResult login = null;
			// Right after the first login the flag is cleared, and a new login happens only when
			// no token is stored; every later setup logs in again. login stays null when the login
			// is skipped, which also skips the failure check below.
			if(GDataTransport.justAfterInitialLogin) {
				GDataTransport.justAfterInitialLogin=false;
				if(account.getAuthToken() == null) {
					login = GDataTransport.login(account, "cp", account.getPassword());
				}
			} else {
				login = GDataTransport.login(account, "cp", account.getPassword());
			}
			
			// A failed login, or one that leaves no token, ends setup. Only the bad-authentication
			// message becomes a LoginException, so the caller can tell bad credentials from other
			// failures.
			if (login != null && (!login.isSuccess() || account.getAuthToken() == null)) {
				logger.warning("Google contacts login failure for user=" + account.getLogin().hashCode() +
						" code=" + login.getErrorMessage());
				if("AcctMgr_Bad_Authentication".equals(login.getErrorMessage())) {
					throw new LoginException();
				} else {
					return false;
				}
			}
	
			// The stored token carries the "GoogleLogin auth=" header prefix, and ContactsService
			// is given the token without it.
			String cleanedUpToken = account.getAuthToken().substring("GoogleLogin auth=".length());
			service.setUserToken(cleanedUpToken);
			try {
				// Every group entry is mirrored into a local set within one batch: deleted groups
				// are removed, new ones pushed and renamed ones updated.
				ContactGroupFeed groupFeed = service.getFeed(groupsUrl, ContactGroupFeed.class);
				boolean foundDefaultSet = false;
				Batch b = Batch.create();
				for (ContactGroupEntry entry : groupFeed.getEntries()) {
					boolean dirty = false;
					// The default set takes the remote id of the "Contacts" system group once;
					// later runs keep the stored id.
					if (defaultSet.getRemoteId() == null && !foundDefaultSet) {
						if(entry.hasSystemGroup() && GROUP_MY_CONTACTS.equals(entry.getSystemGroup().getId())) {
							defaultSet.setRemoteId(entry.getId());
							defaultSet.update("remoteId");
							logger.info("initializing default contact group");
							foundDefaultSet = true;
						}
					}
					GmailContactSet cs = generateGroup(entry);
					if (entry.hasDeleted()) {
						account.getFolder().remove(b, cs);
					} else {
						String title = entry.getTitle().getPlainText();
						// System group titles lose the prefix and the character after it, so
						// "System Group: Friends" becomes "Friends".
						if(title.toLowerCase().startsWith("system group:")) {
							title = title.substring("system group:".length() + 1);
						}
						// Only a missing or changed name marks the set dirty, so unchanged groups
						// cost no write.
						if(cs.getName() == null || !cs.getName().equals(title)) {
							cs.setName(title);
							dirty = true;
						}
						if (cs.isNewRecord()) {
							account.getFolder().push(b, cs);
						} else if(dirty) {
							cs.update(b, "name");
						}
					}
				}
				// The batch runs before the maps are built, so newly pushed sets already have
				// local ids.
				b.execute();
				if (defaultSet.getRemoteId() == null) {
					logger.warning("unable to get 'My Contacts' system group, new contacts will appear under 'Suggested Contacts'...");
				}
				
				// The maps are built from the stored sets rather than the feed, so sets saved on
				// earlier runs are included.
				gmailGroupsByRemoteId = new HashMap<String, GmailContactSet>();
				gmailGroupsByLocalId = new HashMap<String, GmailContactSet>();
				List<GmailContactSet> sets = ActiveRecord.find(account.getFolder().sqlAll(GmailContactSet.class));
				for (GmailContactSet set : sets) {
					gmailGroupsByRemoteId.put(set.getRemoteId(), set);
					gmailGroupsByLocalId.put(set.getIdAsString(), set);
				}
				success = true;
			} catch (ServiceException e) {
				String message = "ServiceException of type '" + e.getClass().getCanonicalName() +
									"' during Google login - fetching default set id";
				logger.warning(message);
			} catch (Exception e) {
				logger.warning("error fetching google contact groups", e);
			}
		} catch (ActiveRecordException e) {
			logger.warning("", e);
		} catch (MalformedURLException e) {
			logger.warning("", e);
		}
		return success;
	}

	/**
	 * Finds the local set for a group by its remote id, or returns a new unsaved set carrying that
	 * id. The caller uses isNewRecord to choose between push and update.
	 */
	private GmailContactSet generateGroup(ContactGroupEntry serverRecord) throws ActiveRecordException {
		GmailContactSet cs = ActiveRecord.findFirst(Sql.all(GmailContactSet.class).where("remoteId = ?", serverRecord.getId()));
		if (cs == null) {
			cs = new GmailContactSet();
			cs.setRemoteId(serverRecord.getId());
		}
		return cs;
	}

	/**
	 * Only the default set is synced as a folder; other groups reach contacts through their
	 * memberships.
	 */
	protected List<? extends ActiveRecordFolder> getFolders()
			throws ActiveRecordException {
		List<GmailContactSet> list = new ArrayList<GmailContactSet>();
		list.add(defaultSet);
		return list;
	}

	/**
	 * Maps the remote id of each contact deleted locally outside a sync to its etag. The deleted
	 * row's fields are read through the session. fetchChanges uses the map to avoid re-creating
	 * those contacts from the feed. An entry is added for each such event whose fields can be
	 * read.
	 */
	Map<String, String> getServerIdsOfDeletedEvents(ContactSet set, SyncSession syncSession,
			List<SyncEvent.Record> events) {
		Map<String, String> ids = new HashMap<String, String>();
		for (SyncEvent.Record event : events) {
			// Events caused by the sync itself, and any event that isn't a delete, are skipped.
			if (event.isSyncChange() || event.getType() != SyncEvent.Type.DELETED) {
				continue;
			}
			List<Attribute<?>> attrs = new ArrayList<Attribute<?>>();
			Attribute<String> remoteIdAttr = new Attribute<String>("remoteContactId", String.class);
			Attribute<String> etagAttr = new Attribute<String>("etag", String.class);
			Attribute<Long> contactSetIdAttr = new Attribute<Long>(Contact.contactSetRelationship.getForeignKeyColumnName(), Long.class);
			attrs.add(remoteIdAttr);
			attrs.add(etagAttr);
			attrs.add(contactSetIdAttr);
			try {
				boolean success = syncSession.readFields(GmailContact.class, event, attrs);
				if (success) {
					Long setId = contactSetIdAttr.getValue();
					ContactSet setOfDeletedRecord = ActiveRecord.findById(ContactSet.class, setId);
					if (setOfDeletedRecord != null && set.getId() == setId) {
					}
					String etag = etagAttr.getValue();
					String remoteId = remoteIdAttr.getValue();	
					ids.put(remoteId, etag);
					logger.info("got deleted event to possibly ignore from server feed: record id=" + event.getId());
				}
			} catch (ActiveRecordException e) {
				logger.warning("", e);
			}
		}
		return ids;
	}
	
	/**
	 * Pulls server changes into the set and returns the feed's updated time as the next sync key.
	 * Each entry is converted and saved in its own batch. A refresh notice goes out at most every
	 * 10 seconds while paging, and once more at the end if any entry was handled.
	 */
	protected String fetchChanges(ActiveRecordFolder folder, String lastSyncKey, SyncSession syncSession,
			List<SyncEvent.Record> events) throws IOException, ActiveRecordException, Exception {
		int offset = 0;
		int max = 100;
		final int notifyInterval = 10000;
		GmailContactSet set = (GmailContactSet)folder;
		Map<String, String> ignoreIds = getServerIdsOfDeletedEvents(set, syncSession, events);
		
		// The first page has only the lower bound. Its feed's updated time then caps every later
		// page, so all pages cover the same window as the first.
		Query q = generateQuery(lastSyncKey, null, offset, max);
		ContactFeed contactFeed = service.query(q, ContactFeed.class);
		List<ContactEntry> entries = contactFeed.getEntries();
		
		String currSyncKey = contactFeed.getUpdated().toString();
		PIMSyncService.instanceLogger.info("feed updatetime="+currSyncKey);

		long prevNotifyTime = System.currentTimeMillis();
		
		boolean emptySync = true;
		while(entries.size()>0) {
			PIMSyncService.instanceLogger.info("got contacts, size=" + entries.size());
			for (ContactEntry serverRecord: entries) {
				// A server entry whose etag equals the one stored with a local delete hasn't
				// changed since then. It is skipped, so the delete isn't undone. A different etag
				// means the server edited the contact, and it is synced normally.
				if (ignoreIds.containsKey(serverRecord.getId())) {
					String deletedEtag = ignoreIds.get(serverRecord.getId());
					if (deletedEtag != null && deletedEtag.equals(serverRecord.getEtag())) {
						logger.warning("FETCHED GOOGLE CONTACT HAS EXACT MATCH IN DELETED TABLE, IGNORING!!!");
						continue;
					}
					logger.info("FETCHED GOOGLE CONTACT IS IN DELETED TABLE but etag mismatch, handling normally");
				}

				Batch b = Batch.create();
				GmailContact c = generateContact(serverRecord);
				// The saver is built from the contact before its fields are replaced, and it is
				// applied again after the batch runs.
				QuickDialSaver qdSaver = new QuickDialSaver(c);
				boolean save = copyFieldsToContact(b, serverRecord, c);
				boolean isNew = false;
				// copyFieldsToContact returns false when the etag is unchanged or the entry was
				// deleted. A deletion is still queued in the batch, which runs in either case.
				if (save) {
					if (c.isNewRecord()) {
						set.getAssociation().push(b, c);
						isNew = true;
					} else {
						c.saveAndAutoLink(b);
					}
				}
				b.execute();
				qdSaver.restoreQuickDials(c);
				if (save) {
					if (isNew) {
						logger.info("fetched new gmail contact, id=" + c.getId());
					} else {
						logger.info("updated gmail contact, id=" + c.getId());
					}
				}
				long currTime = System.currentTimeMillis();
				if (currTime > prevNotifyTime + notifyInterval) {
					Database.notifyClassRefreshEvent(GmailContact.class);
					prevNotifyTime = currTime;
				}
				emptySync = false;
			}
			// Called once per page, after all of that page's entries are saved.
			Contact.postProcess(true);
			
			if(entries.size()<max) {}
			// Offsets count the entries returned. With 250 changes, pages start at 0, 100 and 200;
			// the query at 250 returns nothing and ends the loop.
			offset += entries.size();
			q = null;
			contactFeed = null;
			entries = null;
			
			q = generateQuery(lastSyncKey, currSyncKey, offset, max);
			contactFeed = service.query(q, ContactFeed.class);
			entries = contactFeed.getEntries();
		}

		// Photos are downloaded after every page is stored. This covers all contacts of the set
		// still flagged photoInvalid, including ones flagged by earlier runs.
		fetchPhotosForSet(set);
		
		if (!emptySync) {
			Database.notifyClassRefreshEvent(GmailContact.class);
		}
		return currSyncKey;
	}

	/**
	 * Builds a contact feed query that also returns deleted entries. Null bounds and a zero offset
	 * or max are left unset. The start index is one-based, so offset 100 becomes start index 101.
	 */
	private Query generateQuery(String updatedMin, String updatedMax, int offset, int max) {
		Query q = new Query(feedUrl);
		if(updatedMin!=null) q.setUpdatedMin(DateTime.parseDateTime(updatedMin));
		if(updatedMax!=null) q.setUpdatedMax(DateTime.parseDateTime(updatedMax));
		q.setStringCustomParameter("showdeleted", "true");
		if(offset>0) q.setStartIndex(offset+1);
		if(max>0) q.setMaxResults(max);
		return q;
	}

	/**
	 * Loads the ids of the set's contacts flagged photoInvalid, then loads the contacts in windows
	 * of 100 through an id IN clause; 250 ids give windows of 100, 100 and 50. A failed download
	 * leaves the flag set, so that contact is tried again next time.
	 */
	private void fetchPhotosForSet(ContactSet set) throws ActiveRecordException {
		SqlFind needPhotosQuery = Sql.all(GmailContact.class)
												   .where(Sql.whereIs(GmailContact.contactSetRelationship, set.getId()) + " AND photoInvalid")
												   .slices();
		List<ActiveRecordSlice> needPhotos = ActiveRecord.find(needPhotosQuery);
		final int windowSize = 100;
		for(int offset = 0; offset<needPhotos.size(); offset += windowSize) {
			StringBuilder in = new StringBuilder();
			in.append("id IN (");
			boolean first = true;
			for(int i = offset; i<offset+windowSize && i<needPhotos.size(); i++) {
				if(first) {
					first = false;
				} else {
					in.append(",");
				}
				in.append(needPhotos.get(i).getId());
			}
			in.append(")");
			logger.info("fetching photos for ids: " + in.toString());
			List<GmailContact> window = ActiveRecord.find(Sql.all(GmailContact.class)
					   .where(in.toString()));
			
			for(GmailContact c : window) {
				Contact.ContactPicture pic = c.generatePicturePath(Contact.PictureType.SQUARE);
				try {
					downloadImage(c.getPhotoLink(), pic.getPath());
					// Flagged as the sync's own change, like every write this class makes from
					// server data.
					c.setSyncChange(true);
					c.setPicturePath(pic);
					c.setPhotoInvalid(false);
					c.update("pictureLoc", "photoInvalid", "pictureLocSquare");
					logger.info("gmail successfully fetched contact photo for: " + c.getId());
				} catch(ResourceNotFoundException rnfe) {
					logger.warning("contact photo not found, skipping " + c.getId());
				} catch(Exception e) {
					logger.warning("contact photo exception: id=" + c.getId(), e);
				}
			}
		}
	}

	/**
	 * Pushes local changes, not the sync's own: records with no remote id are inserted, others
	 * updated, and deletes are sent only when the stored etag still matches the server. An
	 * InvalidEntryException is reported for its event and the loop goes on.
	 */
	protected void sendChanges(ActiveRecordFolder folder,
			SyncSession syncSession, List<SyncEvent.Record> events)
			throws ActiveRecordException, IOException, Exception {
		ContactSet set = (ContactSet)folder;
		for (SyncEvent.Record event : events) {
			try{
				// The contact is reloaded by the event's id, and a missing one is skipped. A
				// contact with no remote id has never been uploaded, so it is inserted.
				if (!event.isSyncChange() && event.getType() != SyncEvent.Type.DELETED) {
					GmailContact contact = null;
					try {
						contact = ActiveRecord.findById(GmailContact.class, event.getId());
					} catch (ActiveRecordException e) {
						logger.warning("", e);
					}

					logger.info("update on server for contact " + event.getId());
					if (contact == null) {
						logger.info("can't find contact, id=" + event.getId());
						continue;
					}
					// Flagged before the writes below, so the saves they make count as the sync's
					// own changes.
					contact.setSyncChange(true);
					if (contact.getRemoteContactId() == null) {
						addToServer(contact);
					} else {
						try 
						{
							updateOnServer(contact);
						} 
						catch (ResourceNotFoundException e) 
						{
							logger.warning("SHOULDN'T SEE THIS: ignoring attempt to update gmail contact on server that doesn't exist", e);
						}
					}
				} else {
					// A deleted record can't be loaded, so its self link, etag and set id are read
					// from the event through the session. Deletes for other sets, for missing sets
					// or for records never uploaded are skipped.
					if (!event.isSyncChange() && event.getType() == SyncEvent.Type.DELETED) {
						List<Attribute<?>> attrs = new ArrayList<Attribute<?>>();
						Attribute<String> selfLinkAttr = new Attribute<String>("selfLink", String.class);
						Attribute<String> etagAttr = new Attribute<String>("etag", String.class);
						Attribute<Long> contactSetIdAttr = new Attribute<Long>(Contact.contactSetRelationship.getForeignKeyColumnName(), Long.class);
						attrs.add(selfLinkAttr);
						attrs.add(etagAttr);
						attrs.add(contactSetIdAttr);
						try {
							boolean success = syncSession.readFields(GmailContact.class, event, attrs);
							if (success) {
								Long setId = contactSetIdAttr.getValue();
								if (setId == null) {
									logger.info("found contact deleted event with NO contact set at all, skipping");
									continue;
								}
								ContactSet setOfDeletedRecord = ActiveRecord.findById(ContactSet.class, setId);
								if (setOfDeletedRecord == null) {
									logger.info("found contact deleted event with no valid contact set, skipping");
									continue;
								}
								if (set.getId() != setId.longValue()) {
									logger.info("got deleted event but it's for a different contact set, skipping");
									continue;
								}
								
								logger.info("got deleted event: record id=" + event.getId());
								String etag = etagAttr.getValue();
								String selfLink = selfLinkAttr.getValue();	
								if (selfLink == null) {
									logger.info("ignoring deleted event; this record was never uploaded to begin with");
									continue;
								}
								logger.info("deleting record, id=" + event.getId());
								try {
									// The entry is fetched fresh and deleted only if its etag
									// still matches the local one, so a newer server version is
									// kept.
									ContactEntry entry = service.getEntry(new URL(selfLink), ContactEntry.class);
									if (entry.getEtag().equals(etag)) {
										entry.delete();
									} else {
										logger.warning("etag mismatch, not deleting contact: our etag=" + etag + " server etag=" + entry.getEtag());
									}
								} catch (ResourceNotFoundException e) {
									logger.warning("SHOULDN'T SEE THIS: ignoring attempt to delete gmail contact on server that doesn't exist", e);
								}
							} else {
								logger.warning("got failure from SyncSession.readFields on event id=" + event.getId());
							}
						} catch (ActiveRecordException e) {
							logger.warning("", e);
						}
					}
				}
			}
			catch(InvalidEntryException e)
			{
				logger.severe("Invalid Entry from googlecontactsync", e);
				RdxReport.ReportAppFatal(e);
			}
		}
	}

	/**
	 * Fetches the current entry and stops if its etag differs from the stored one, so a newer
	 * server version wins. Otherwise the local fields are written onto that fetched entry, which
	 * keeps the elements this class doesn't set, and the entry is updated. Then the photo: with no
	 * local picture, any server photo is deleted; otherwise the picture is uploaded unless both
	 * photo etags are known and differ.
	 */
	private void updateOnServer(GmailContact contact) throws IOException,
			ServiceException, ActiveRecordException, JSONException {
		ContactEntry existing = service.getEntry(new URL(contact.getSelfLink()), ContactEntry.class);
		if (!existing.getEtag().equals(contact.getEtag())) {
			logger.warning("etag mismatch, unable to upload update to contact because server version is newer. name=" + contact.generateFullName() +
					" our etag=" + contact.getEtag() + " server etag=" + existing.getEtag());
			return;
		}
		copyFieldsToEntry(contact, existing);
		if (logger.isInfoLoggable) {
			logger.info("UPDATING CONTACT:");
			printContact(existing);
		}
		//MUST USE EXISTING BELOW!
		ContactEntry updated = existing.update();
		if (logger.isInfoLoggable) {
			logger.info("GOT UPDATED CONTACT RESPONSE:");
			printContact(updated);
		}
		// The update changes the entry etag. Storing the new one lets the next etag check pass.
		contact.setEtag(updated.getEtag());

		contact.update("etag");
		
		String localPic = contact.getPic(Contact.PictureType.SQUARE);
		if (localPic == null || localPic.length() == 0) {
			Link photoLink = updated.getLink(REL_CONTACT_PHOTO, CONTENT_TYPE_CONTACT_PHOTO);
			String remoteEtag = photoLink.getEtag();
			// A null photo etag means the server has no photo, so there is nothing to delete.
			if (remoteEtag == null) {
				return;
			}
			URL photoUrl = new URL(photoLink.getHref());
			service.delete(photoUrl, remoteEtag);
		} else {
			Link photoLink = updated.getLink(REL_CONTACT_PHOTO, CONTENT_TYPE_CONTACT_PHOTO);
			String localEtag = contact.getPhotoEtag();
			String remoteEtag = photoLink.getEtag();
			if (localEtag != null && remoteEtag != null && !localEtag.equals(remoteEtag)) {
				logger.warning("photo etag mismatch, not uploading photo update, server wins. name= " + contact.generateFullName() + 
						" our photo etag=" + contact.getPhotoEtag() + " server photo etag=" + photoLink.getEtag());
				return;
			}
			// uploadImage refreshes the photo and entry etags on the contact, hence the save after
			// it.
			uploadImage(contact, photoLink.getHref(), remoteEtag);
			contact.save();
		}
	}

	/**
	 * Inserts a new entry into the feed and records its id, self, photo and edit links and its
	 * etag, so later updates and deletes can find it. Any picture is uploaded afterwards to the
	 * photo link without an etag, since the server has no photo yet.
	 */
	private void addToServer(GmailContact contact) throws IOException, ServiceException, ActiveRecordException, JSONException {
		ContactEntry addedContact = new ContactEntry();
		copyFieldsToEntry(contact, addedContact);
		if (defaultSet.getRemoteId() == null) {
			logger.warning("unable to find 'My Contacts' group, uploading new contact as 'suggested': " + contact.getId());
		}
		
		if (logger.isInfoLoggable) {
			logger.info("ADDING CONTACT:");
			printContact(addedContact);
		}
		ContactEntry uploadedContact = service.insert(feedUrl, addedContact);
		if (logger.isInfoLoggable) {
			logger.info("GOT ADDED CONTACT RESPONSE:");
			printContact(uploadedContact);
		}

		contact.setRemoteContactId(uploadedContact.getId());
		contact.setSelfLink(uploadedContact.getSelfLink().getHref());
		contact.setPhotoLink(uploadedContact.getLink(REL_CONTACT_PHOTO, CONTENT_TYPE_CONTACT_PHOTO).getHref());
		contact.setEditLink(uploadedContact.getEditLink().getHref());
		contact.setEtag(uploadedContact.getEtag());
		// Saved before the photo upload, so the contact keeps its remote id even if the upload
		// throws.
		contact.save();
		String pic = contact.getPic(Contact.PictureType.SQUARE);
		if(pic!=null && pic.length() > 0) {
			uploadImage(contact, contact.getPhotoLink(), null);
			contact.save();
		}
	}

	/**
	 * Overwrites the entry's name, notes, organization, phones, emails, IM names, postal addresses
	 * and group memberships with the local values. Each list is cleared before it is refilled, so
	 * removing a value locally removes it on the server too.
	 */
	private void copyFieldsToEntry(GmailContact srcContact, ContactEntry dstEntry) throws ActiveRecordException, JSONException {
		dstEntry.setTitle(new PlainTextConstruct(srcContact.generateFullName()));
		// Content is cleared first, so a contact without notes also clears the notes on the
		// server.
		dstEntry.setContent((Content) null);
		if (srcContact.getNotes() != null) {
			dstEntry.setContent(new PlainTextConstruct(srcContact.getNotes()));
		}

		String company = srcContact.getCompanyName();
		// Empty strings count as absent. An organization is added only if a company or a title
		// remains.
		if (company != null && company.length() == 0) company = null;
		String title = srcContact.getJobTitle();
		if (title != null && title.length() == 0) title = null;
		dstEntry.getOrganizations().clear();
		if (company != null || title != null) {
			//TODO: Probably want to get this rel/primary stuff configurable.
			Organization org = new Organization();
			org.setRel("http://schemas.google.com/g/2005#work");
			org.setPrimary(false);
			if (company != null) {
				OrgName name = new OrgName(company);
				org.setOrgName(name);
			}
			if(title != null) {
				OrgTitle orgTitle = new OrgTitle(title);
				org.setOrgTitle(orgTitle);
			}
			dstEntry.addOrganization(org);
		}
		
		List<PhoneNumber> phones = new ArrayList<PhoneNumber>();
		List<EmailAddress> emails = new ArrayList<EmailAddress>();
		List<IMName> ims = new ArrayList<IMName>();
		List<Location> addrs = srcContact.getPhysicalAddresses().findAll();
		List<ContactPoint> contactPts = srcContact.getContactPoints().findAll();
		for (ContactPoint cp : contactPts) {
			String val = cp.getValue();
			// Contact points with no value are left out of the entry.
			if (val == null || val.length() == 0) {
				logger.warning("ignoring contact point with empty val: " + cp.getType());
				continue;
			}

			if (cp instanceof PhoneNumber) {
				phones.add((PhoneNumber) cp);
			} else if (cp instanceof EmailAddress) {
				emails.add((EmailAddress) cp);
			} else if (cp instanceof IMName) {
				ims.add((IMName) cp);
			} else {
				// Contact points of any other kind have their value set to null and are not sent.
				cp.setValue(null);
				logger.warning("unrecognized contact point: " + cp);
			}
		}
		
		dstEntry.getPhoneNumbers().clear();
		for (PhoneNumber ph: phones) {
			com.google.gdata.data.extensions.PhoneNumber googlePhone = makeGDataPhone(ph);
			dstEntry.addPhoneNumber(googlePhone);
		}
		
		dstEntry.getEmailAddresses().clear();
		for (EmailAddress e: emails) {
			Email gEmail = makeGDataEmail(e);
			dstEntry.addEmailAddress(gEmail);
		}
		
		dstEntry.getImAddresses().clear();
		for (IMName im: ims) {
			Im gIm = makeGDataIm(im);
			dstEntry.addImAddress(gIm);
		}
		
		dstEntry.getPostalAddresses().clear();
		// Only freeform locations with a value are sent; other kinds are logged and dropped.
		for (Location obj : addrs) {
			//TODO: handle the non-freeform location objects!!!
			if (obj instanceof FreeformLocation) {
				//TODO: handle postal address vs. freeform locations!!!
				FreeformLocation addr = (FreeformLocation)obj;
				String val = addr.getFreeformAddress();
				if (val == null || val.length() == 0) {
					logger.warning("ignoring address with empty val");
					continue;
				}
				PostalAddress gAddr = makeGDataAddress(addr);
				dstEntry.addPostalAddress(gAddr);
			} else {
				logger.warning("unexpected non-freeform location for google contact");
			}
		}
		
		List<ContactedGroup> groups = srcContact.getContactedGroups().getAll();
		dstEntry.getGroupMembershipInfos().clear();
		// Memberships are rebuilt from the local groups. Each group is translated to its remote id
		// through the map that setup fills.
		for(ContactedGroup group : groups)
		{
			GroupMembershipInfo info = new GroupMembershipInfo();
			info.setHref(gmailGroupsByLocalId.get(group.getContactSet().getIdAsString()).getRemoteId());
			info.setDeleted(false);
			dstEntry.addGroupMembershipInfo(info);
		}

		copyExtraFieldsFromContactToEntry(srcContact, dstEntry);
	}

	/**
	 * Clears the entry's extended properties, then writes the extra fields: the misc fields as one
	 * JSON object, the URLs as one JSON array, then each custom field under its own name. keys
	 * holds the names already used, so a custom field with the same name as an earlier property is
	 * skipped with a warning.
	 */
	private void copyExtraFieldsFromContactToEntry(GmailContact srcContact, ContactEntry dstEntry) throws JSONException, ActiveRecordException {
		List<String> keys = new ArrayList<String>();
		JSONObject misc = new JSONObject();
		// org.json drops a key whose value is null, so the misc property is added only when at
		// least one field is set.
		misc.put("birthday", srcContact.getBirthdayStr());
		misc.put("anniversary", srcContact.getAnniversaryStr());
		misc.put("spouse", srcContact.getSpouse());
		misc.put("children", srcContact.getChildren());
		misc.put("deptName", srcContact.getDeptName());
		misc.put("nickname", srcContact.getNickname());
		
		dstEntry.getExtendedProperties().clear();
		if (misc.length() > 0) {
			ExtendedProperty miscProperty = new ExtendedProperty();
			miscProperty.setName(PROPERTY_MISC);
			miscProperty.setValue(misc.toString());
			keys.add(miscProperty.getName());
			dstEntry.addExtendedProperty(miscProperty);
		}
		
		JSONArray urls = new JSONArray();
		for (ContactUrl url : srcContact.getUrls().findAll()) {
			JSONObject urlJson = new JSONObject();
			urlJson.put("label", url.getLabel());
			urlJson.put("url", url.getUrl());
			urls.put(urlJson);
		}
		
		if (urls.length() > 0) {
			ExtendedProperty urlsProperty = new ExtendedProperty();
			urlsProperty.setName(PROPERTY_URLS);
			urlsProperty.setValue(urls.toString());
			keys.add(urlsProperty.getName());
			dstEntry.addExtendedProperty(urlsProperty);
		}
		
		for (CustomContactField field : srcContact.getCustomFields().findAll()) {
			ExtendedProperty customProperty = new ExtendedProperty();
			String tempName = field.getName();
			String tempValue = field.getValue();
			if (tempName == null || tempValue == null) { 
				continue;
			}
			customProperty.setName(tempName);
			customProperty.setValue(tempValue);
			if (!keys.contains(tempName)) {
				dstEntry.addExtendedProperty(customProperty);
				keys.add(tempName);
			} else {
				logger.warning("custom field key not unique, ignoring: " + tempName);
			}
		}
		
		// When the contact has a person with contacted info, py4Name and py4Company are both sent,
		// as empty strings when unset.
		ContactedInfo ci = srcContact.getPerson() == null ? null : srcContact.getPerson().getContactedInfo();
		if(ci != null) {
			String ts = "";
			if(ci.getPy4Name() != null) {
				ts = ci.getPy4Name();
			}
			
			// TODO: VERIFY THIS CAN BE AN EMPTY TAG???
			ExtendedProperty py4NameProperty = new ExtendedProperty();
			py4NameProperty.setName("py4Name");
			py4NameProperty.setValue(ts);
			
			ts = "";
			if(ci.getPy4Company() != null) {
				ts = ci.getPy4Company();
			}
			
			// TODO: VERIFY THIS CAN BE AN EMPTY TAG???
			ExtendedProperty py4CompanyProperty = new ExtendedProperty();
			py4CompanyProperty.setName("py4Company");
			py4CompanyProperty.setValue(ts);
			
			logger.info("Send Py for " + srcContact.getFirstName() + srcContact.getLastName() + " to Google: " + py4NameProperty.getValue() + ", " + py4CompanyProperty.getValue() );
			
			dstEntry.addExtendedProperty(py4NameProperty);
			dstEntry.addExtendedProperty(py4CompanyProperty);

		}
	}
	
	/**
	 * Reads the extended properties this class writes back into the contact and returns the rest,
	 * which the caller stores as custom fields. A null or empty list is returned as given. A
	 * PALM_MISC or PALM_URLS value that fails to parse is renamed "UNKNOWN-" plus its name and
	 * kept. For example, PALM_MISC holding "abc" becomes the custom field "UNKNOWN-PALM_MISC".
	 */
	private List<ExtendedProperty> copyKnownExtraFieldsFromEntryToContact(Batch b, List<ExtendedProperty> srcProperties,
			GmailContact dstContact) {
		if(srcProperties == null || srcProperties.isEmpty()) return srcProperties;
		List<ExtendedProperty> remainder = new ArrayList<ExtendedProperty>();
		Set<String> keys = new HashSet<String>();
		
		ContactedInfo ci = null;
		for (ExtendedProperty field : srcProperties) {
			String key = field.getName();
			String val = field.getValue();
			boolean handled = false;
			if (PROPERTY_MISC.equals(key)) {
				try {
					JSONObject jsonVal = new JSONObject(val);
	
					// optString returns an empty string for a missing key, so the dates are set
					// only when present.
					String bdayStr = jsonVal.optString("birthday");
					if (bdayStr != null && bdayStr.length() > 0) {
						dstContact.setBirthday(new LocalDate(bdayStr));
					}
					String annivStr = jsonVal.optString("anniversary");
					if (annivStr != null && annivStr.length() > 0) {
						dstContact.setAnniversary(new LocalDate(annivStr));
					}
					// A missing key sets the field to null, which clears any older value.
					dstContact.setSpouse(jsonVal.optString("spouse", null));
					dstContact.setChildren(jsonVal.optString("children", null));
					dstContact.setDeptName(jsonVal.optString("deptName", null));
					dstContact.setNickname(jsonVal.optString("nickname", null));
					handled = true;
				} catch (Exception e) {
					logger.warning("treating unrecognized misc property val as custom field");
					field.setName("UNKNOWN-" + key);
				}
				
			} else if (PROPERTY_URLS.equals(key)) {
				try {
					JSONArray arr = new JSONArray(val);
					for (int i = 0; i < arr.length(); i++) {
						JSONObject srcUrl = arr.getJSONObject(i);
						ContactUrl dstUrl = new ContactUrl(srcUrl.optString("label", null), srcUrl.optString("url", null));
						// Each URL is pushed into the batch; copyFieldsToContact has already
						// queued the old URLs for deletion.
						dstContact.getUrls().push(b, dstUrl);
					}
					handled = true;
				} catch (Exception e) {
					logger.warning("treating unrecognized urls property val as custom field");
					field.setName("UNKNOWN-" + key);
				}
				
			} else if("py4Name".equals(key)) {
				try {
					// With a person, the value goes into its contacted info, which is loaded once
					// and saved at the end. Without a person, the value is kept as a custom field.
					if(dstContact.getPerson() != null) {
						if(ci == null) {
							ci = dstContact.getPerson().getContactedInfo();
						}
						ci.setPy4Name(val);
					} else {
						dstContact.getCustomFields().push(new CustomContactField(key,val)); 
					}
					handled = true;
				} catch (Exception e) {
					logger.warning("save py4Name fields failed!");
				}
			} else if("py4Company".equals(key)) {
				try {
					if(dstContact.getPerson() != null) {
						if(ci == null) {
							ci = dstContact.getPerson().getContactedInfo();
						}
						ci.setPy4Company(val);
					} else {
						dstContact.getCustomFields().push(new CustomContactField(key,val)); 
					}
					handled = true;
				} catch (Exception e) {
					logger.warning("save py4Company fields failed!");
				}
			}
			
			// Unhandled properties are kept once per name; a later property with the same name is
			// dropped.
			if (!handled) {
				if (!keys.contains(key)) {
					remainder.add(field);
					keys.add(key);
				} 
				handled = true;
			}
		}
		// The contacted info is saved through the batch only if a py4 property loaded it.
		if(ci != null) {
			try {
				ci.save(b);
			} catch (ActiveRecordException e) {
				logger.warning("save contacted info failed!");
			}
		}
		return remainder;
	}


	/**
	 * Type 2 with a name becomes a custom label. Other types map to a rel through TABLE_ADDR_REL,
	 * so type 1 gives "#work", and unknown numbers fall back to DEFAULT_REL.
	 */
	private PostalAddress makeGDataAddress(FreeformLocation loc) {
		PostalAddress gAddr = new PostalAddress();
		gAddr.setValue(loc.getFreeformAddress());
		gAddr.setPrimary(false);
		if (loc.getType() == 2 && loc.getName() != null) {
			gAddr.setLabel(loc.getName());
		} else {
			String rel = getAddrRelForLabel(loc.getType());
			if (rel != null) {
				gAddr.setRel(rel);
			} else {
				logger.warning("invalid rel for address obj: " + loc.getType());
				gAddr.setRel(DEFAULT_REL);
			}
		}
		return gAddr;
	}

	/**
	 * The protocol comes from the service name through TABLE_IM_PROTOCOL, or is the service name
	 * itself if it is not listed. Label 2 with a custom label sets the label text; any other label
	 * number maps to a rel.
	 */
	private Im makeGDataIm(IMName im) {
		Im gIm = new Im();
		gIm.setAddress(im.getValue());
		gIm.setPrimary(false);
		
		String protocol = getProtocolForServiceName(im.getServiceName());
		if (protocol == null) {
			protocol = im.getServiceName();
		}
		gIm.setProtocol(protocol);
		
		if (im.getLabel() == 2 && im.getCustomLabel() != null) {
			gIm.setLabel(im.getCustomLabel());
		} else {
			String rel = getGenericRelForLabel(im.getLabel());
			if (rel != null) {
				gIm.setRel(rel);
			} else {
				logger.warning("invalid rel for IM obj: " + im.getLabel());
				gIm.setRel(DEFAULT_REL);
			}
		}
		return gIm;
	}

	/**
	 * Same label rule as for IM names: label 2 with a custom label keeps the text, any other
	 * number goes through TABLE_GENERIC_REL, and an unknown number such as 5 gets DEFAULT_REL.
	 */
	private Email makeGDataEmail(EmailAddress e) {
		Email gEmail = new Email();
		gEmail.setAddress(e.getValue());
		gEmail.setPrimary(false);
		if (e.getLabel() == 2 && e.getCustomLabel() != null) {
			gEmail.setLabel(e.getCustomLabel());
		} else {
			String rel = getGenericRelForLabel(e.getLabel());
			if (rel != null) {
				gEmail.setRel(rel);
			} else {
				logger.warning("invalid rel for email obj: " + e.getLabel());
				gEmail.setRel(DEFAULT_REL);
			}
		}
		return gEmail;
	}

	/**
	 * Like the email mapping but through TABLE_PHONE_REL, so label 3 gives "#mobile" and label 6
	 * gives "#work_fax".
	 */
	private com.google.gdata.data.extensions.PhoneNumber makeGDataPhone(PhoneNumber ph) {
		com.google.gdata.data.extensions.PhoneNumber gPhone = new com.google.gdata.data.extensions.PhoneNumber();
		gPhone.setPhoneNumber(ph.getValue());
		gPhone.setPrimary(false);
		if (ph.getLabel() == 2 && ph.getCustomLabel() != null) {
			gPhone.setLabel(ph.getCustomLabel());
		} else {
			String rel = getPhoneRelForLabel(ph.getLabel());
			if (rel != null) {
				gPhone.setRel(rel);
			} else {
				logger.warning("invalid rel for phone obj: " + ph.getLabel());
				gPhone.setRel(DEFAULT_REL);
			}
		}
		return gPhone;
	}

	protected Class<? extends ActiveRecordBase> getSyncObjectClass() {
		return getContactClass();
	}

	public boolean associateAccountWithContact(Batch batch, Account account,
			Contact contact) {
		return BaseContactSyncService.associate(batch, account, contact);
	}

	public Class<? extends Contact> getContactClass() {
		return GmailContact.class;
	}
	
	/**
	 * Returns the local contact with the entry's remote id, or a new unsaved contact holding that
	 * id; isNewRecord tells the caller which.
	 */
	private GmailContact generateContact(ContactEntry serverRecord) throws ActiveRecordException {
		GmailContact c = ActiveRecord.findFirst(Sql.all(GmailContact.class).where("remoteContactId = ?", serverRecord.getId()));
		if (c == null)
		{
			c = new GmailContact();
			c.setRemoteContactId(serverRecord.getId());
		}
		return c;
	}


	/**
	 * Replaces the contact's data with the server entry and returns whether the caller must save
	 * the contact. Equal etags mean nothing changed. A deleted entry deletes an existing contact
	 * in the batch, and no save is needed. The sync-change flag is set only once the etags are
	 * known to differ.
	 */
	private boolean copyFieldsToContact(Batch b, ContactEntry serverRecord, GmailContact c) 
				throws ActiveRecordException, IOException {

		String remoteEtag = serverRecord.getEtag();
		String localEtag = c.getEtag();

		if (remoteEtag.equals(localEtag)) {
			logger.info("gmail contact already up to date, skipping: " + c.getId());
			return false; //no need to update the right side
		}
		c.setSyncChange(true);

		if (serverRecord.hasDeleted()) {
			if (!c.isNewRecord()) {
				logger.info("deleting google contact that was deleted on server: " + c.getId());
				c.delete(b);
			} else {
				// already deleted, no need to save...
			}
			return false;
		}
		if (logger.isInfoLoggable) {}
		
		c.setSelfLink(serverRecord.getSelfLink().getHref());
		// Existing child records are queued for deletion, so the lists below are rebuilt from the
		// entry instead of being added to the old ones.
		if (!c.isNewRecord()) {
			deleteAssociates(b, c.getContactPoints());
			deleteAssociates(b, c.getPhysicalAddresses());
			deleteAssociates(b, c.getUrls());
			deleteAssociates(b, c.getCustomFields());
			deleteAssociates(b, c.getContactedGroups());
		}
		
		// A missing title, or one without text, gives an empty name.
		String name = serverRecord.getTitle() == null ? "" : serverRecord.getTitle().getPlainText();
		if (name == null) {
			name = "";
		}
		c.setFullName(name);

		if (serverRecord.hasOrganizations()) {
			List<Organization> orgs = serverRecord.getOrganizations();
			Organization savedOrg = null;
			// The first organization with hasPrimary true is used; if there is none, the first in
			// the list is used.
			for (Organization org : orgs) {
				if (org.hasPrimary()) {
					savedOrg = org;
					break;
				}
				if (savedOrg == null) {
					savedOrg = org;
				}
			}
			if (savedOrg != null) {
				OrgName orgName = savedOrg.getOrgName();
				if (orgName != null) {
					c.setCompanyName(orgName.getValue());
				}
				OrgTitle title = savedOrg.getOrgTitle();
				if(title != null) {
					c.setJobTitle(title.getValue());
				}
			}
		} else {
			// No organization on the server clears both local fields.
			c.setCompanyName(null);
			c.setJobTitle(null);
		}
		
		// An entry with no content gives empty notes.
		String notes = serverRecord.getContent() == null ? "" : serverRecord.getTextContent().getContent().getPlainText();
		c.setNotes(notes);

		List<com.google.gdata.data.extensions.PhoneNumber> phones = serverRecord.getPhoneNumbers();
		for (com.google.gdata.data.extensions.PhoneNumber ph : phones) {
			addPhone(b, ph, c);
		}

		List<Email> emails = serverRecord.getEmailAddresses();
		for (Email e: emails) {
			addEmail(b, e, c);
		}

		List<Im> ims = serverRecord.getImAddresses();
		for (Im im : ims) {
			addIM(b, im, c);
		}

		List<PostalAddress> addrs = serverRecord.getPostalAddresses();
		for(PostalAddress addr :  addrs) {
			addAddr(b, addr, c);
		}

		List<GroupMembershipInfo> groups = serverRecord.getGroupMembershipInfos();
		// Only live memberships in groups that setup knows about become local group links; others
		// are dropped.
		for(GroupMembershipInfo group : groups )
		{
			String remoteId = group.getHref();
			if(!group.getDeleted() && gmailGroupsByRemoteId.containsKey(remoteId))
			{
				ContactedGroup cg = new ContactedGroup();
				cg.setContactSet(gmailGroupsByRemoteId.get(remoteId));
				c.getContactedGroups().push(b, cg);
			}
		}
		
		// Properties this class doesn't recognise are stored as custom fields.
		List<ExtendedProperty> remainder = copyKnownExtraFieldsFromEntryToContact(b, serverRecord.getExtendedProperties(), c); 
		for (ExtendedProperty customField : remainder) {
			CustomContactField field = new CustomContactField(customField.getName(), customField.getValue());
			c.getCustomFields().push(b, field);
		}
		
		// setPhoto only flags the photo for download; fetchPhotosForSet fetches the image itself
		// later.
		Link photoLink = serverRecord.getLink(REL_CONTACT_PHOTO, CONTENT_TYPE_CONTACT_PHOTO);
		if(photoLink == null) {
			logger.warning("Invalid feed!  No photo link as expected for contact: " + c.getId());
		} else {
			setPhoto(photoLink, c);
		}

		c.setEditLink(serverRecord.getEditLink().getHref());
		// The etag is copied last, so the next fetch skips this entry unless the server changes it
		// again.
		c.setEtag(serverRecord.getEtag());
		
		return true;
	}

	/**
	 * A missing or unknown rel becomes type 2, which TABLE_ADDR_REL ties to the other rel. The
	 * label text is kept with the type.
	 */
	private void addAddr(Batch b, PostalAddress addr, GmailContact c)
			throws ActiveRecordException {
		FreeformLocation localAddr = new FreeformLocation();
		localAddr.setFreeformAddress(addr.getValue());

		String rel = addr.getRel();
		String label = addr.getLabel();
		Integer type = getAddrLabelForRel(rel);
		if (type == null) {
			type = 2;
		}
		localAddr.setType(type, label);
		c.getPhysicalAddresses().push(b, localAddr);
	}

	/**
	 * An unknown rel becomes label 2. An unlisted protocol is kept as the service name, while a
	 * listed one is translated, e.g. "#SKYPE" becomes "skype".
	 */
	private void addIM(Batch b, Im im, GmailContact c)
			throws ActiveRecordException {
		IMName localIM = new IMName();
		localIM.setValue(im.getAddress());
		
		String rel = im.getRel();
		String label = im.getLabel();
		String protocol = im.getProtocol();
		
		Integer type = getGenericLabelForRel(rel);
		if (type == null) {
			type = 2;
		}
		localIM.setLabel(type, label);
		
		String serviceName = getServiceNameForProtocol(protocol);
		if (serviceName == null) {
			serviceName = protocol;
		}
		localIM.setServiceName(serviceName);

		c.getContactPoints().push(b, localIM);
	}

	/**
	 * Like addIM: the rel maps through TABLE_GENERIC_REL, defaulting to 2, and the label text is
	 * kept.
	 */
	private void addEmail(Batch b, Email e, GmailContact c)
			throws ActiveRecordException {
		EmailAddress localEmail = new EmailAddress();
		localEmail.setValue(e.getAddress());
		
		String rel = e.getRel();
		String label = e.getLabel();

		Integer type = getGenericLabelForRel(rel);
		if (type == null) {
			type = 2;
		}
		localEmail.setLabel(type, label);
		c.getContactPoints().push(b, localEmail);
	}

	/**
	 * Each pair of helpers reads one table in opposite directions: rel to number, and number to
	 * rel.
	 */
	private static Integer getGenericLabelForRel(String rel) {
		return (Integer)lookup(rel, TABLE_GENERIC_REL, true);
	}
	private static String getGenericRelForLabel(int type) {
		return (String)lookup(type, TABLE_GENERIC_REL, false);
	}
	
	private static Integer getAddrLabelForRel(String rel) {
		return (Integer)lookup(rel, TABLE_ADDR_REL, true);
	}
	private static String getAddrRelForLabel(int type) {
		return (String)lookup(type, TABLE_ADDR_REL, false);
	}

	private static Integer getPhoneLabelForRel(String phoneRel) {
		return (Integer)lookup(phoneRel, TABLE_PHONE_REL, true);
	}
	private static String getPhoneRelForLabel(int type) {
		return (String)lookup(type, TABLE_PHONE_REL, false);
	}
	
	private static String getServiceNameForProtocol(String protocol) {
		return (String)lookup(protocol, TABLE_IM_PROTOCOL, true);
	}
	private static String getProtocolForServiceName(String service) {
		return (String)lookup(service, TABLE_IM_PROTOCOL, false);
	}
	
	/**
	 * Scans the table and returns the other column of the first row whose key column equals the
	 * key, or null. A null key matches no row, because the tables hold no nulls. With
	 * keyIsFirstCol true, the search is by rel or protocol.
	 */
	private static Object lookup(Object key, Object[][] table, boolean keyIsFirstCol) {
		int keyCol = 1;
		int valueCol = 0;
		if (keyIsFirstCol) {
			keyCol = 0;
			valueCol = 1;
		}
		for (Object[] item : table) {
			Object potentialKeyMatch = item[keyCol];
			if (potentialKeyMatch.equals(key)) {
				return item[valueCol];
			}
		}
		return null;
	}

	/**
	 * A rel not in TABLE_PHONE_REL gives label 7, the "#main" number, when the label text is
	 * "main"; otherwise it gives 2.
	 */
	private void addPhone(Batch b, com.google.gdata.data.extensions.PhoneNumber ph,
			GmailContact c) throws ActiveRecordException {
		PhoneNumber localPhone = new PhoneNumber();
		localPhone.setValue(ph.getPhoneNumber());
		
		String rel = ph.getRel();
		String label = ph.getLabel();
		
		Integer type = getPhoneLabelForRel(rel);
		if (type == null) {
			if ("main".equals(label)) {
				type = 7;
			} else {
				type = 2;
			}
		}
		localPhone.setLabel(type, label);
		c.getContactPoints().push(b, localPhone);
	}

	/**
	 * A non-null photo etag means the server holds a photo. An unchanged etag does nothing. A new
	 * etag drops any tracked local picture, records the link and etag, and sets photoInvalid so
	 * fetchPhotosForSet downloads the image. A null etag means there is no server photo: a tracked
	 * local picture is cleared and the etag reset, and the link is kept for uploads.
	 */
	private void setPhoto(Link photoLink, GmailContact c) {
		String photoEtag = photoLink.getEtag();
		String photoHref = photoLink.getHref();

		if(photoEtag!=null) {
			if(photoEtag.equals(c.getPhotoEtag())) return;
			if(c.getPhotoEtag()!=null) {
				c.clearPicture(Contact.PictureType.SQUARE);
			}
			c.setPhotoLink(photoHref);
			c.setPhotoEtag(photoEtag);
			c.setPhotoInvalid(true);
		} else {
			if(c.getPhotoEtag()!=null) {
				c.clearPicture(Contact.PictureType.SQUARE);
			}
			c.setPhotoLink(photoHref);
			c.setPhotoEtag(null);
		}
	}
	
	/**
	 * Queues a delete for every record in the association; nothing is removed until the batch
	 * runs.
	 */
	private void deleteAssociates(Batch b,
			Association.Many<? extends ActiveRecordBase> relation) throws ActiveRecordException {
		List<? extends ActiveRecordBase> associates = relation.findAll();
		for (ActiveRecordBase associate : associates) {
			associate.delete(b);
		}
	}

	
	/**
	 * Sends the local square picture as an UPDATE to the photo link. With an etag, the server
	 * accepts it only if its photo still matches. A PreconditionFailedException is logged and the
	 * upload dropped, so the server photo comes down on a later sync. On success the entry is read
	 * again, because the upload changes both the photo etag and the entry etag; the caller saves
	 * the contact.
	 */
	private void uploadImage(GmailContact contact, String photoLinkStr, String remotePhotoEtag) throws IOException, ServiceException {
		Service.GDataRequest photoRequest = service.createRequest(Service.GDataRequest.RequestType.UPDATE,
				new URL(photoLinkStr), new ContentType(CONTENT_TYPE_CONTACT_PHOTO));
		if (remotePhotoEtag != null) {
			photoRequest.setEtag(remotePhotoEtag);
		}
		try {
			uploadImage(contact.getPic(Contact.PictureType.SQUARE), photoRequest);
		} catch (PreconditionFailedException e) {
			logger.warning("Photo etag mismatch, ignoring so the server will overwrite device photo on next sync for contact: " + contact.getId(), e);
			return;
		}
		
		ContactEntry modifiedContact = service.getEntry(new URL(contact.getSelfLink()), ContactEntry.class);
		Link photoLink = modifiedContact.getLink(REL_CONTACT_PHOTO, CONTENT_TYPE_CONTACT_PHOTO);
		logger.info("after image upload, etag=" + modifiedContact.getEtag() + " (was=" + contact.getEtag() + ")");
		logger.info("after image upload, photo etag=" + photoLink.getEtag() + " (was=" + contact.getPhotoEtag() + ")");
		if (contact.getPhotoLink() == null) {
			contact.setPhotoLink(photoLinkStr);
		}
		contact.setPhotoEtag(photoLink.getEtag());
		contact.setEtag(modifiedContact.getEtag());
	}

	/**
	 * Streams the picture file into the request body, then executes the request.
	 */
	private void uploadImage(String pic, Service.GDataRequest photoRequest)
			throws IOException, ServiceException {
		InputStream in = null;
		OutputStream out = null;
		logger.info("uploading contact image: " + pic.hashCode());
		try {
			out = new BufferedOutputStream(photoRequest.getRequestStream());
			in = new BufferedInputStream(new FileInputStream(pic));
			copy(in, out);
			photoRequest.execute();
		} finally {
			if (in != null) {
				in.close();
			}
			if (out!= null) {
				out.close();
			}
		}
	}

	/**
	 * Rejects null arguments with IllegalArgumentException, then copies the content at the href
	 * into the file, replacing what was there.
	 */
	private void downloadImage(String srcUrl, String destPath) throws IOException, ServiceException {
		if (srcUrl == null || destPath == null) {
			throw new IllegalArgumentException("invalid parameter");
		}
		InputStream srcStream = service.getStreamFromHref(srcUrl);
		BufferedOutputStream output = null;
		BufferedInputStream input = null;
		try {
			input = new BufferedInputStream(srcStream);
			output = new BufferedOutputStream(new FileOutputStream(destPath));
			copy(input, output);
		} finally {
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
		}
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1, then closes both streams itself, so
	 * callers can't reuse them afterwards.
	 */
	private static void copy(InputStream src, OutputStream dst) throws IOException {
		byte[] buffer = new byte[4096];
		long numWritten = 0;
		int numRead = 0;
		while ((numRead = src.read(buffer)) != -1) {
			dst.write(buffer, 0, numRead);
			numWritten += numRead;
		}
		dst.close();
		src.close();
	}
	
	private static void printContact(ContactEntry contact) {
	}
	
}
