package com.rensaza.taskplus;

import android.accounts.AccountManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.Actor;
import com.rensaza.taskplus.model.Attachment;
import com.rensaza.taskplus.model.FileInfo;
import com.rensaza.taskplus.model.MyContact;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.model.TaskNumber;
import com.rensaza.taskplus.model.Team;
import com.rensaza.taskplus.model.TeamMember;

import java.sql.SQLException;
import java.util.UUID;

/**
 * The local ORMLite database. get(Context) gives the one shared instance on the application
 * context; the public constructor opens another connection on the same file.
 */
public class DataHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "taskplus.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Type of the Android accounts that LoginActivity registers; each is named by its AccountId.
	 */
	private static final String ACCOUNT_TYPE = "com.rensaza.taskplus.account";

	/**
	 * Every table of the database, created in onCreate and dropped in onUpgrade.
	 */
	private static final Class<?>[] TABLES = { Account.class, Task.class, Actor.class,
			Attachment.class, Team.class, TeamMember.class, MyContact.class, TaskNumber.class,
			FileInfo.class };

	private static DataHelper instance;

	private Context context;

	public DataHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	public static synchronized DataHelper get(Context context) {
		Context application = context.getApplicationContext();
		if (instance == null || instance.context != application) {
			instance = new DataHelper(application);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTable(connectionSource, table);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}

	/**
	 * The logged-in account: the Accounts row named by the first Android account of the app's
	 * type, read again on every call. Null when there is no such Android account (logged out), when
	 * its row is missing, or when the lookup fails.
	 */
	public Account getAccount() {
		try {
			android.accounts.Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
			if (accounts == null || accounts.length == 0) {
				return null;
			}
			return getAccountDao().queryForId(Integer.valueOf(accounts[0].name));
		} catch (Exception e) {
			return null;
		}
	}

	public Dao<Account, Integer> getAccountDao() throws SQLException {
		return getDao(Account.class);
	}

	public Dao<Task, Integer> getTaskDao() throws SQLException {
		return getDao(Task.class);
	}

	public Dao<Actor, Integer> getActorDao() throws SQLException {
		return getDao(Actor.class);
	}

	public Dao<Attachment, Integer> getAttachmentDao() throws SQLException {
		return getDao(Attachment.class);
	}

	public Dao<Team, Integer> getTeamDao() throws SQLException {
		return getDao(Team.class);
	}

	public Dao<TeamMember, Integer> getTeamMemberDao() throws SQLException {
		return getDao(TeamMember.class);
	}

	public Dao<MyContact, UUID> getContactDao() throws SQLException {
		return getDao(MyContact.class);
	}

	public Dao<TaskNumber, Integer> getTaskNumberDao() throws SQLException {
		return getDao(TaskNumber.class);
	}
}
