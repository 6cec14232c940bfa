/*
 * Holds the signed-in account, made of a profile plus lists of contacts, appointments and
 * templates, and finds its items by id. It converts these types to and from JSON with the mapper
 * supplied by `Global`. `LoadAccount` reads the private file `account.json` and passes its text to
 * `ParseAccount`; `SaveAccount` writes the whole account back to that file, and calls made while a
 * write is running collapse into one more write. Items marked `Stripped` serialize as just their
 * user and id. Times are whole seconds since the epoch, and `DateHelper` turns them into short
 * English text.
 */
package com.velvirex.net;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class User {
	/**
	 * `uid` draws 7 characters independently from this 62-character alphabet, so there are 62^7,
	 * about 3.5 trillion, possible ids.
	 */
	static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static Random rnd = new Random();

	Context context;
	Account account;
	ObjectMapper jsonMapper;
	/**
	 * `writingFile` is true while `SaveAccount` is writing; a call that arrives meanwhile only
	 * sets `rewritePending`, so one more write follows and any number of such calls cost a single
	 * rewrite.
	 */
	boolean writingFile = false;
	boolean rewritePending = false;
	
	public User( Context c ) {
		context = c;
		// `c` must be the `Global` application object, or this cast throws.
		jsonMapper = ((Global)c).GetJSONMapper( );
	}
    public static String uid() {
        StringBuilder sb = new StringBuilder(7);
        for(int i = 0; i < 7; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }
	public int GetUpcomingAppointmentsCount( Contact c ) {
		int count = 0;
		// Current time in seconds, the unit of `Appointment.time`; only appointments strictly
		// later that list the contact's id are counted.
		int time = (int)(System.currentTimeMillis() / 1000);
		for( Appointment a : account.appointments )
			if( a.time > time && a.contacts.contains( c.id ) )
				++count;
		return count;
	}
	public Appointment AppointmentFromDefaultTemplate( ) {
		Appointment appt = new Appointment( );

		// Copies only the scheduling and message settings; `time`, `contacts` and `reminder` keep
		// the new appointment's defaults.
		Template t = FindDefaultTemplate( );
		appt.ccMe = t.ccMe;
		appt.confirmation = t.confirmation;
		appt.duration = t.duration;
		appt.format = t.format;
		appt.name = t.name;
		appt.notifications = t.notifications;
		appt.recurring = t.recurring;

		return appt;
	}
	public Template FindDefaultTemplate( ) {
		for( Template t : account.templates ) {
			// The default is the template whose id equals the profile's `template` id; with no
			// match the result is null.
			if( t.id.equals( account.profile.template ) ) {
				return t;
			}
		}
		return null;
	}
	public Template FindTemplate( String id ) {
		for( Template t : account.templates ) {
			if( t.id.equals( id ) )
				return t;
		}
		return null;
	}
	public Contact FindContact( String id ) {
		for( Contact c : account.contacts )
			if( c.id.equals( id ) )
				return c;
		return null;
	}

	public Appointment FindAppointment( String id ) {
		// A null id returns null at once, before the loop.
		if( id != null )
			for (Appointment a : account.appointments )
				if (a.id.equals(id))
					return a;

		return null;
	}

	public static class Template {
		public String user = "";
		public String id = "";
		public String key = "";
		public String name = "";
		public String recurring = "once";
		public String ccMe = "none";
		public String format = "";
		public String notifications = "";
		public String confirmation = "none";
		public int modified = 0;
		public int reminder = 0;
		public int duration = 0;
		@JsonIgnore
		public boolean Stripped = false;
	}
	public static class Contact {
		public String user = "";
		public String id = "";
		public String firstName = "";
		public String lastName = "";
		public String phone = "";
		public String email = "";
		public int modified = 0;
		@JsonIgnore
		public boolean Stripped = false;
		
		public String GetFullName( ) {
			// An empty part drops out with its space: first name "Ann" and empty last name give
			// "Ann", and when both are empty the result is "".
			if( lastName.equals( "" ) )
				return firstName; 
			else if( firstName.equals( "" ) )
				return lastName;
			return firstName + " " + lastName;
		}
	}

	public static class Appointment {
		public String user = "";
		public String id = "";
		public List<String> contacts = new ArrayList<String>( );
		public String recurring = "";
		public String ccMe = "none";
		public int duration = 0;
		public String name = "";
		public String format = "";
		public int time = 0;
		public int modified = 0;
		public String notifications = "";
		public String confirmation = "none";
		public Reminder reminder = new Reminder( );
		@JsonIgnore
		public boolean Stripped = false;

		public Appointment( ) {}

		public String GetNiceDate( ) {
			// Seconds become a `Date`, then text such as "Tue, Mar 5, 3:07 PM" in the default time
			// zone.
			return DateHelper.FormatDateCasual( DateHelper.ParseDate( time ) );
		}
		public String GetContactNames( User user ) {
			String delim = ", ";
			String out = "";
			for( String id : contacts ) {
				Contact c = user.FindContact( id );
				// Contact ids with no matching contact are skipped without a placeholder.
				if( c != null )
					out += c.GetFullName() + delim;
			}

			// Removes only the trailing separator: "Ann, Bo, " becomes "Ann, Bo", and no matching
			// contacts give "".
			if( out.endsWith( delim ) )
				out = out.substring( 0, out.lastIndexOf( delim ) );

			return out;
		}
		public static class Reminder {
			public int when = 0;
			public String status = "";

			public Reminder( int when, String status ) {
				this.when = when;
				this.status = status;
			}
			/**
			 * Copies both fields, so the new reminder can change without touching the source.
			 */
			public Reminder( Reminder reminder ) {
				this.when = reminder.when;
				this.status = reminder.status;
			}
			public Reminder(){ }
		}
	}

	public static class Profile {
		public String user = "";
		public String email = "";
		public String firstName = "";
		public String lastName = "";
		public String company = "";
		public String phone = "";
		public String template = "";
		public String timezone = "";
		public String device = "";
		public Boolean retro = false;
		@JsonIgnore
		public Boolean firstTime = false;
		public int modified = 0;
		public int joinDate = 0;
		public Plan plan;
		public Messaging messaging = new Messaging( );
		public Geo geo = new Geo();
		
		public static class Messaging {
			public Sms sms = new Sms();
			public Email email = new Email();
			public static class Sms {
				public String replyForwarding = "";
				public String priority = "";
			}
			public static class Email {
				public String subjectText = "";
			}
		}
		public static class Plan {
			public String id = "";
			public int contacts = 0;
			public double price = 0;
			public String description = "";
			public Play play;
			public Stripe stripe;
			@JsonIgnore
			public String details = "";
			public static class Play {
				public String token = "";
				public String sku = "";
				public int purchaseState = 0;
				public int lastCheck = 0;
			}
			public static class Stripe {
				public String customer = "";
				public String subscription = "";
			}
		}
		public static class Geo {
			public String ip = "";
			public String region_name = "";
			public String city = "";
		}
	}

	public static class Account {
		public Profile profile;
		/**
		 * Gives a newly built account a profile, so `LoggedIn` and the profile lookups have an
		 * object to read.
		 */
		public Account() {
			profile = new Profile();
		}
		public List<Contact> contacts = new ArrayList<Contact>( );
		public List<Appointment> appointments = new ArrayList<Appointment>( );
		public List<Template> templates = new ArrayList<Template>( );
	}

	public static class DateHelper {
		public static String FormatDateCasual( Date date ) {
			String out = "";
			if( date == null ) {
				out = "Invalid date";
			} else {
				// `getDay` counts 0 as Sunday up to 6, and `getMonth` counts 0 as January up to
				// 11; both match the lookup tables below.
				out += GetDayShort( date.getDay() ) + ", ";
				out += GetMonthShort( date.getMonth() ) + " ";
				out += date.getDate() + ", ";
				out += GetTimeOfDay( date );
			}
			return out;
		}

		public static Date ParseDate( int dateInt ) {
			// Widening to long before multiplying prevents int overflow: 2,000,000,000 seconds
			// times 1000 is far above the int limit of 2,147,483,647.
			return new Date( Long.valueOf( dateInt ) * 1000 );
		}

		public static String GetTimezoneOffset( ) {
			Calendar cal = Calendar.getInstance( );
			// `ZONE_OFFSET` is the raw offset in milliseconds, without daylight saving; for
			// example -18,000,000 ms divided by 60,000 gives "-300" minutes.
			int offset = cal.get( Calendar.ZONE_OFFSET );
			return Integer.toString( offset / 60000 );
		}	
		
		public static String GetDayShort( int day ) {
			switch( day ) {
			case 0:
				return "Sun";
			case 1:
				return "Mon";
			case 2:
				return "Tue";
			case 3:
				return "Wed";
			case 4:
				return "Thu";
			case 5:
				return "Fri";
			case 6:
				return "Sat";
			}
			// Any value outside 0 to 6 returns this fallback string.
			return "WAT";
		}

		public static String GetDayLong( int day ) {
			switch( day ) {
			case 0:
				return "Sunday";
			case 1:
				return "Monday";
			case 2:
				return "Tuesday";
			case 3:
				return "Wednesday";
			case 4:
				return "Thursday";
			case 5:
				return "Friday";
			case 6:
				return "Saturday";
			}
			return "WAT";
		}

		public static String GetMonthLong( int month ) {
			switch( month ) {
			case 0:
				return "January";
			case 1:
				return "February";
			case 2:
				return "March";
			case 3:
				return "April";
			case 4:
				return "May";
			case 5:
				return "June";
			case 6:
				return "July";
			case 7:
				return "August";
			case 8:
				return "September";
			case 9:
				return "October";
			case 10:
				return "November";
			case 11:
				return "December";
			}
			return "WAT";
		}

		public static String GetMonthShort( int month ) {
			switch( month ) {
			case 0:
				return "Jan";
			case 1:
				return "Feb";
			case 2:
				return "Mar";
			case 3:
				return "Apr";
			case 4:
				return "May";
			case 5:
				return "Jun";
			case 6:
				return "Jul";
			case 7:
				return "Aug";
			case 8:
				return "Sep";
			case 9:
				return "Oct";
			case 10:
				return "Nov";
			case 11:
				return "Dec";
			}
			return "WAT";
		}

		public static String GetTimeOfDay( Date date ) {
			// The US locale makes the AM/PM marker English everywhere: 15:07 formats as "3:07 PM".
			SimpleDateFormat sdf = new SimpleDateFormat( "h:mm a", Locale.US );
			return sdf.format( date );
		}
	}

	public Appointment ParseAppointment( String jsonAppointment ) {
		Appointment appt = null;
		try {
			appt = jsonMapper.readValue(jsonAppointment, Appointment.class);
		} catch ( Exception e ) {
			appt = null;
		}
		return appt;
	}
	public Profile ParseProfile( String jsonProfile ) {
		Profile p = null;
		try {
			p = jsonMapper.readValue( jsonProfile, Profile.class );
		} catch( Exception e ) {
			p = null;
		}
		return p;
	}
	public Template ParseTemplate( String jsonTemplate ) {
		Template t = null;
		try {
			t = jsonMapper.readValue( jsonTemplate, Template.class );
		} catch( Exception e ) {
			t = null;
		}
		return t;
	}
	public Contact ParseContact( String jsonContact ) {
		Contact c = null;
		try {
			c = jsonMapper.readValue( jsonContact, Contact.class );
		} catch( Exception e ) {
			c = null;
		}
		return c;
	}
	public Profile.Geo ParseGeo( String jsonGeo ) {
		Profile.Geo g = null;
		try {
			g = jsonMapper.readValue( jsonGeo, Profile.Geo.class );
		} catch( Exception e ) {
			g = null;
		}
		return g;
	}
	public String SerializeGeo(Profile.Geo geo ) {
		String out = "";
		try {
			out = jsonMapper.writeValueAsString(geo);
		} catch( JsonProcessingException e ) {
			e.printStackTrace( );
		}
		return out;
	}

	public String SerializePlan( Profile.Plan plan ) {
		String out = "";
		try {
			out = jsonMapper.writeValueAsString(plan);
		} catch( JsonProcessingException e ) {
			e.printStackTrace( );
		}
		return out;
	}
	public String SerializeProfile ( Profile profile ) {
		String out = "";
		// A null profile serializes as the empty string.
		if( profile == null ) {

		} else {
			try {
				out = jsonMapper.writeValueAsString(profile);
			} catch( JsonProcessingException e ) {
				out = "";
				e.printStackTrace( );
			}
		}
		return out;
	}
	public String SerializeContact( Contact contact ) {
		String out = "";
		if( contact == null ) {
			
		} else {
			if( contact.Stripped ) {
				// Built by hand with only two fields: user "u1" and id "abc" give
				// {"user":"u1","id":"abc"}.
				out = "{\"user\":\"" + contact.user + "\",\"id\":\"" + contact.id + "\"}";
			} else {
				try {
					out = jsonMapper.writeValueAsString(contact);
				} catch( JsonProcessingException e) {
					out = "";
					e.printStackTrace( );
				}
			}
		}
		return out;
	}
	public String SerializeAppointment( Appointment appointment ) {
		String out = "";
		if( appointment == null ) {
			
		} else {
			if( appointment.Stripped ) {
				out = "{\"user\":\"" + appointment.user + "\",\"id\":\"" + appointment.id + "\"}";
			} else {
				try {
					out = jsonMapper.writeValueAsString(appointment);
				} catch( JsonProcessingException e) {
					out = "";
					e.printStackTrace( );
				}
			}
		}
		return out;
	}
	public String SerializeTemplate( Template template ) {
		String out = "";
		if( template == null ) {
			
		} else {
			if( template.Stripped ) {
				out = "{\"user\":\"" + template.user + "\",\"id\":\"" + template.id + "\"}";
			} else {
				try {
					out = jsonMapper.writeValueAsString(template);
				} catch( JsonProcessingException e) {
					out = "";
					e.printStackTrace( );
				}
			}
		}
		return out;
	}
	public String SerializeAccount( ) {
		String out = "";
		try {
			// Writes the profile and the three lists; fields marked `@JsonIgnore`, such as
			// `Stripped`, are left out.
			out = jsonMapper.writeValueAsString(account);
		} catch( JsonProcessingException e ) {
			e.printStackTrace(); 
		}
		return out;
	}
	public void SaveAccount( ) {
		if( writingFile ) {
			rewritePending = true;
		} else {
            writingFile = true;
            String userString = SerializeAccount( );
            FileOutputStream fos = null;
            try {
                // `MODE_PRIVATE` replaces the file's old contents; the text is encoded with the
                // platform default charset.
                fos = context.openFileOutput("account.json",
                        Context.MODE_PRIVATE);
                fos.write(userString.getBytes(  ));
            } catch (IOException e) {
            } finally {
                try { if (fos != null) fos.close(); } catch (IOException e) {}
            }
            writingFile = false;
            // The extra write serializes the account again, so it saves the changes made during
            // the previous write.
            if( rewritePending ) {
                rewritePending = false;
                SaveAccount();
            }
        }
	}
	public void LogOut( ) {
		// Start with a fresh sheet
		account = new Account();
		// Saving the empty account means the next `LoadAccount` finds an empty email, so
		// `LoggedIn` returns false.
		SaveAccount();	
	}
    public void ImportAccount( String json ) {
        // If the JSON does not parse, `ParseAccount` keeps the current account, and that account
        // is saved again.
        ParseAccount( json );
        SaveAccount( );
    }
	/**
	 * After this call account is never null; unreadable JSON keeps the current account, or
	 * becomes an empty Account when there is none.
	 */
	public void ParseAccount( String out ) {
		try {
			account = jsonMapper.readValue( out, Account.class );
		} catch( Exception e ) {
			if( account == null ) account = new Account( );
		}
	}
	public void LoadAccount( ) {
		// When the file is missing or unreadable, this "{}" parses into a default `Account` with
		// an empty profile.
		String out = "{}";
		FileInputStream fis = null;
		try {
			fis = context.openFileInput( "account.json" );
			// The bytes are gathered whole and decoded once, as SaveAccount wrote them.
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while( ( read = fis.read( buffer ) ) != -1) 
				content.write( buffer, 0, read );
			out = content.toString( );
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { if( fis != null ) fis.close( ); } catch (IOException e) {}
		}

		ParseAccount( out );
	}
	public boolean LoggedIn( ) {
		// Logged in means the profile has a non-empty email.
		return account != null && account.profile != null && account.profile.email != null && !account.profile.email.equals( "" );
	}

}
