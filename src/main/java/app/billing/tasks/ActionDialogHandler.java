/*
 * Bundles several unrelated roles in one object. The kind fixed by the constructor decides how the
 * four untyped fields are read and which methods make sense. As an executor it funnels work
 * through one SerialExecutor. As an emoji index it reads a flatbuffer table into a char array and
 * a MetadataNode tree. As an action-mode adapter it wraps appcompat modes and menus for a
 * framework ActionMode.Callback and caches the wrappers. As a dialog helper it builds and shows a
 * medication editor backed by SharedPreferences, and its start() and onOK() drive verification and
 * login. Methods cast the fields to the types their own role stores, so each must run only on an
 * instance built for that role.
 */
package app.billing.tasks;

import kotlinx.coroutines.ExecutorsKt;

import app.ui.PrefSaveClickListener;
import app.ui.DialogButtonListener;
import app.ui.NumericInputFilter;
import app.ui.DialogClickListener;
import app.ui.MedicationEditor;

import app.ui2.DialogCallback;
import app.ui2.InputDialogCallback;
import app.ui2.PlaybackListener;
import app.ui2.UiHelper;

import app.handlers.CancelHandler;

import app.work.executor.TaskExecutor;

import app.work.executor.SerialExecutor;

import flatbuffer.EmojiMetadataBuffer;

import emoji.MetadataNode;
import emoji.SpanInfo;

import api.ApiClient;

import com.google.common.base.Preconditions;

import app.core.support.ActionHandler;

import com.garrotix.activities.BaseActivity;
import app.listeners.DispatchingCallback;
import app.listeners.ActionRunnable;
import app.listeners.MainMenuClickListener;

import mainthread.MainThreadExecutor;

import androidx.appcompat.view.SupportActionModeWrapper;

import androidx.collection.SimpleArrayMap;

import androidx.core.internal.view.SupportMenuItem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.appcompat.view.menu.MenuWrapperICS;
import androidx.fragment.app.FragmentActivity;
import androidx.work.impl.WorkDatabase_Impl;

import com.garrotix.activities.EditProfileActivity;
import com.garrotix.activities.LoginActivity;
import com.garrotix.comm.dto.Medication;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public final class ActionDialogHandler implements TaskExecutor, androidx.appcompat.view.ActionMode.Callback, PlaybackListener, InputDialogCallback {
  /**
   * Selects the role and is set once by each constructor; start() branches on 6 versus every other
   * value.
   */
  public final int kind;
  /**
   * Role-dependent: the SerialExecutor for kind 3, the flatbuffer for kind 4, the database for
   * kind 0 and the framework callback for kind 5. After setupDialog it is the MedicationEditor,
   * and in the task constructors an Activity or request object.
   */
  public Object host;
  /**
   * Role-dependent: the coroutine dispatcher, the code-point char array, a MigrationStep or the
   * Context used to build wrappers. After setupDialog it is the AlertDialog.Builder, and in the
   * task constructors the string read by start() and onOK().
   */
  public Object text;
  /**
   * Role-dependent: the main-looper Handler, the MetadataNode root, a ReportGenerator or the list
   * of mode wrappers. After setupDialog it is the SharedPreferences, and in the task constructors
   * a string or auth object.
   */
  public Object extra;
  /**
   * Role-dependent: a MainThreadExecutor, the Typeface, a ReportGenerator or the menu-wrapper map.
   * After showDialog it is the shown Dialog, and in the task constructors the result handler or
   * activity.
   */
  public Object holder;

  /**
   * Leaves every field null; showEditDialog uses it with kind 2 and fills the fields through
   * setupDialog and showDialog.
   */
  public ActionDialogHandler(int kind) {
    this.kind = kind;
  }

  /**
   * Kind 3: execute2 submits work through the SerialExecutor wrapping the pool, text exposes that
   * same executor as a dispatcher, and extra is a main-looper handler.
   */
  public ActionDialogHandler(ExecutorService threadPool) {
    this.kind = 3;

    Handler mainHandler = new Handler(Looper.getMainLooper());

    this.extra = mainHandler;
    // host and text are still null when this executor is constructed with this instance and tag 1.
    this.holder = new MainThreadExecutor(this, 1);

    // host and text share this one SerialExecutor, so work sent through execute2 and work
    // dispatched through the coroutine dispatcher pass through the same instance.
    SerialExecutor serialExecutor = new SerialExecutor(threadPool);

    this.host = serialExecutor;
    this.text = ExecutorsKt.from(serialExecutor);
  }

  /**
   * Indexes the emoji table: each entry's code point goes into text as up to two UTF-16 chars, and
   * each entry's SpanInfo is registered in the MetadataNode root held in extra.
   */
  public ActionDialogHandler(Typeface typeface, EmojiMetadataBuffer metadataBuffer) {
    this.kind = 4;
    this.holder = typeface;
    this.host = metadataBuffer;
    this.extra = new MetadataNode(1024);

    // Number of emoji entries, read from the flatbuffer table
    int fieldOffset = metadataBuffer.offset(6);
    int emojiCount = 0;
    if (fieldOffset != 0) {
      int pos = fieldOffset + metadataBuffer.position;
      // The field stores a relative offset; adding pos gives the vector's start, whose first int
      // is its element count.
      int tablePos = ((ByteBuffer) metadataBuffer.buffer).getInt(pos) + pos;
      emojiCount = ((ByteBuffer) metadataBuffer.buffer).getInt(tablePos);
    }

    // Two chars per entry so supplementary code points fit: with 3 entries the array has 6 chars,
    // and entry 1 writes at positions 2 and 3.
    this.text = new char[emojiCount * 2];

    // Reads the same vector length again, so the loop bound equals the count the array was sized
    // from.
    int loadStatus = metadataBuffer.offset(6);
    int length = 0;
    if (loadStatus != 0) {
      int pos = loadStatus + metadataBuffer.position;
      int tablePos = ((ByteBuffer) metadataBuffer.buffer).getInt(pos) + pos;
      length = ((ByteBuffer) metadataBuffer.buffer).getInt(tablePos);
    }

    for (int emojiIndex = 0; emojiIndex < length; emojiIndex++) {
      SpanInfo spanInfo = new SpanInfo(this, emojiIndex);

      EmojiMetadataBuffer metaInf = spanInfo.getMetadataItem();
      int codePoint = 0;

      // Field 4 of each entry item holds its code point; when the field is absent the code point
      // stays 0.
      int fieldOffset2 = metaInf.offset(4);
      if (fieldOffset2 != 0) {
        int pos = fieldOffset2 + metaInf.position;
        codePoint = ((ByteBuffer) metaInf.buffer).getInt(pos);
      }

      // Character.toChars throws IllegalArgumentException for a value outside the Unicode range. A
      // code point below U+10000 fills only the first of its two slots, leaving the second as the
      // default zero char.
      Character.toChars(codePoint, (char[]) this.text, emojiIndex * 2);

      boolean isValid = spanInfo.getCodepointsLength() > 0;
      // Throws IllegalArgumentException, aborting construction, if an entry declares no code
      // points.
      Preconditions.checkArgument(isValid, "invalid metadata codepoint length");

      MetadataNode queue = (MetadataNode) this.extra;
      int maxBound = spanInfo.getCodepointsLength() - 1;
      // The entry is inserted covering code-point positions 0 through length-1, for example
      // positions 0 to 2 for a three-code-point sequence.
      queue.put(spanInfo, 0, maxBound);
    }
  }

  /**
   * Kind 0 keeps the database in host and builds a MigrationStep (tag 4) and two ReportGenerators
   * (tags 2 and 3) over it.
   */
  public ActionDialogHandler(WorkDatabase_Impl database) {
    this.kind = 0;
    this.host = database;
    this.text = new MigrationStep(database, 4);
    this.extra = new ReportGenerator(database, 2);
    this.holder = new ReportGenerator(database, 3);
  }

  /**
   * In this field layout start() reads host as the Activity for ApiClient, text as the code, extra
   * as the username sent with it and holder as the result handler.
   */
  public ActionDialogHandler(Activity context, String url, String redirectUrl, Object responseParser, int kind) {
    this.kind = kind;
    this.host = context;
    this.text = url;
    this.extra = redirectUrl;
    this.holder = responseParser;
  }

  /**
   * Kind 5 adapts appcompat action modes to a framework ActionMode.Callback; the list and map
   * start empty and fill lazily as modes and menus are seen.
   */
  public ActionDialogHandler(Context context, ActionMode.Callback callback) {
    this.kind = 5;
    this.text = context;
    this.host = callback;
    this.extra = new ArrayList();
    this.holder = new SimpleArrayMap();
  }

  /**
   * onOK reads this layout: host and text as the two strings passed to attemptLogin, extra as the
   * string for showLoginError and holder as a LoginActivity.
   */
  public ActionDialogHandler(BaseActivity context, Object request, String url, Object auth, int kind) {
    this.kind = kind;
    this.holder = context;
    this.host = request;
    this.text = url;
    this.extra = auth;
  }

  private final void ensureDefaultHandler() {}

  private final void ensureMainHandler() {}

  /**
   * For the add key the title is a fixed resource; any other key gets a numbered title, so index 2
   * gives the label followed by " #2". setupDialog has to run first because showDialog reads the
   * builder it leaves in text.
   */
  public static void showEditDialog(FragmentActivity fragment, int index, String key, DialogCallback callback) {
    ActionDialogHandler handler = new ActionDialogHandler(2);

    String title = key.equals("pref_add_med_pill") ? fragment.getString(2131886242) : fragment.getString(2131887921) + " #" + index;
    handler.setupDialog(fragment, title, key, callback);
    handler.showDialog();
  }

  @Override
  public void end() {
    switch (kind) {
    }
  }

  @Override
  public void onCancel() {
  }

  @Override
  public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
    // The appcompat mode maps to its cached wrapper, while the item is wrapped anew on each click;
    // an item that is not a SupportMenuItem fails the cast.
    SupportActionModeWrapper modeWrapper = getActionModeWrapper(mode);
    MenuItemWrapperICS menu = new MenuItemWrapperICS((Context) this.text, (SupportMenuItem) item);
    return ((ActionMode.Callback) this.host).onActionItemClicked(modeWrapper, menu);
  }

  @Override
  public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
    SupportActionModeWrapper modeWrapper = getActionModeWrapper(mode);

    // Menus are wrapped once and cached by the appcompat menu, so onCreateActionMode and
    // onPrepareActionMode give the framework callback the same Menu object for the same menu.
    Object oldMenu = ((SimpleArrayMap) this.holder).getOrDefault(menu, null);
    Menu newMenu = (Menu) oldMenu;

    if (oldMenu == null) {
      newMenu = new MenuWrapperICS((Context) this.text, (MenuBuilder) menu);
      ((SimpleArrayMap) this.holder).put(menu, newMenu);
    }

    return ((ActionMode.Callback) this.host).onCreateActionMode(modeWrapper, newMenu);
  }

  /**
   * SupportActionModeWrapper keeps the mode it wraps in a package-private field.
   */
  private static Object wrappedMode(SupportActionModeWrapper wrapper) {
    try {
      // getDeclaredField looks only in SupportActionModeWrapper itself; a missing or inaccessible
      // field surfaces as IllegalStateException wrapping the reflective error.
      java.lang.reflect.Field field = SupportActionModeWrapper.class.getDeclaredField("mWrappedObject");
      field.setAccessible(true);
      return field.get(wrapper);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Valid only for kind 3, where host is the SerialExecutor.
   */
  public void execute2(Runnable command) {
    ((SerialExecutor) this.host).execute(command);
  }

  /**
   * Reuses the wrapper whose wrapped mode is the same object (identity, not equals). Otherwise it
   * creates one, appends it to the list in extra and returns it, so repeated callbacks for one
   * mode share a wrapper.
   */
  public SupportActionModeWrapper getActionModeWrapper(androidx.appcompat.view.ActionMode callback) {
    ArrayList<SupportActionModeWrapper> actionModes = (ArrayList) this.extra;

    for (int i = 0, count = actionModes.size(); i < count; i++) {
      SupportActionModeWrapper mode = actionModes.get(i);
      // Null slots are skipped rather than dereferenced.
      if (mode != null && wrappedMode(mode) == callback) {
        return mode;
      }
    }

    SupportActionModeWrapper mode = new SupportActionModeWrapper((Context) this.text, callback);
    actionModes.add(mode);
    return mode;
  }

  @Override
  public void onDestroyActionMode(androidx.appcompat.view.ActionMode callback) {
    // Looks up the wrapper the earlier callbacks created, creating one if this mode was never
    // seen.
    SupportActionModeWrapper wrapper = getActionModeWrapper(callback);
    ((ActionMode.Callback) this.host).onDestroyActionMode(wrapper);
  }

  @Override
  public void onOK(String arg) {
    String a = (String) this.text;
    String b = (String) this.host;
    LoginActivity activity = (LoginActivity) this.holder;

    // A non-null argument retries the login with it as the third value. Null shows a progress task
    // with a tag-12 DispatchingCallback, then reports the login error with extra.
    if (arg != null) {
      activity.attemptLogin(b, a, arg, null);
    } else {
      UiHelper.showProgressTask(activity, new DispatchingCallback(this, 12), activity.getString(2131887825), activity.getString(2131887831));
      LoginActivity.showLoginError(activity, b, a, (String) this.extra);
    }
  }

  @Override
  public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
    SupportActionModeWrapper modeWrapper = getActionModeWrapper(mode);

    Object oldMenu = ((SimpleArrayMap) this.holder).getOrDefault(menu, null);
    Menu newMenu = (Menu) oldMenu;

    if (oldMenu == null) {
      newMenu = new MenuWrapperICS((Context) this.text, (MenuBuilder) menu);
      ((SimpleArrayMap) this.holder).put(menu, newMenu);
    }

    return ((ActionMode.Callback) this.host).onPrepareActionMode(modeWrapper, newMenu);
  }

  public void setupDialog(FragmentActivity fragment, String title, String prefKey, DialogCallback callback) {
    // Fields here follow the dialog role: extra holds the preferences, text the builder and host
    // the editor; showDialog later stores the dialog in holder.
    this.extra = PreferenceManager.getDefaultSharedPreferences(fragment);
    this.text = new AlertDialog.Builder(fragment);

    // For the add key the title argument is ignored and a fixed resource title is used.
    if (prefKey.equals("pref_add_med_pill")) {
      ((AlertDialog.Builder) this.text).setTitle(fragment.getString(2131886242));
    } else {
      ((AlertDialog.Builder) this.text).setTitle(title);
    }

    ((AlertDialog.Builder) this.text).setMessage("");
    ((AlertDialog.Builder) this.text).setPositiveButton(
        fragment.getResources().getString(android.R.string.ok),
        new PrefSaveClickListener(this, prefKey, callback, 1));

    ((AlertDialog.Builder) this.text).setNegativeButton(
        fragment.getResources().getString(android.R.string.cancel),
        new DialogButtonListener(callback, 1));

    // The ActionHandler gets this instance, the key and the callback with tag 1.
    MedicationEditor editor = new MedicationEditor(fragment, prefKey, new ActionHandler(this, 1, prefKey, callback));
    this.host = editor;

    View dialogView = LayoutInflater.from(fragment).inflate(2131493038, null);
    editor.nameInput = (EditText) dialogView.findViewById(2131297612);
    editor.doseInput = (EditText) dialogView.findViewById(2131297610);
    // Only the dose field gets the numeric filter; the quantity field takes any text.
    editor.doseInput.setFilters(new InputFilter[]{new NumericInputFilter()});
    editor.unitSpinner = (Spinner) dialogView.findViewById(2131297611);
    editor.quantityInput = (EditText) dialogView.findViewById(2131297613);
    editor.quantityUnitSpinner = (Spinner) dialogView.findViewById(2131297614);
    editor.errorView = (TextView) dialogView.findViewById(2131297609);

    TextView clearButton = (TextView) dialogView.findViewById(2131297608);
    clearButton.setOnClickListener(new DialogClickListener(editor, 0));

    // The add key hides the error view. Other keys show it and make it clickable with a tag-1
    // listener, while the clear button always gets tag 0.
    if (prefKey.equals("pref_add_med_pill")) {
      editor.errorView.setVisibility(View.GONE);
    } else {
      editor.errorView.setVisibility(View.VISIBLE);
      editor.errorView.setOnClickListener(new DialogClickListener(editor, 1));
    }

    ((AlertDialog.Builder) this.text).setView(dialogView);

    // Load the stored medication
    MedicationEditor medEditor = (MedicationEditor) this.host;
    SharedPreferences prefs = (SharedPreferences) this.extra;
    // A key with no stored value yields the empty string, which goes to parseMedication unchanged
    // before the fields are populated from the result.
    String medJson = prefs.getString(prefKey, "");

    medEditor.medication = Medication.parseMedication(medJson);
    medEditor.populateFields();
  }

  public void showDialog() {
    // show() creates and displays the dialog, which is then kept in holder.
    Dialog dialog = ((AlertDialog.Builder) this.text).show();
    this.holder = dialog;

    try {
      // Hide the empty message area when it only wraps a scroll view
      ViewGroup rootView = (ViewGroup) dialog.findViewById(android.R.id.content);
      // Walks content, its first child, that child's second child and then its first child. If the
      // layout differs, a null or failed cast lands in the empty catch and the dialog stays shown
      // unchanged.
      ViewGroup container = (ViewGroup) rootView.getChildAt(0);
      ViewGroup contentView = (ViewGroup) container.getChildAt(1);
      ViewGroup scrollView = (ViewGroup) contentView.getChildAt(0);

      boolean isScrollable = scrollView instanceof ScrollView;
      if (isScrollable) {
        contentView.setVisibility(View.GONE);
      }
    } catch (Exception e) {
    }
  }

  @Override
  public void start() {
    switch (this.kind) {
      default: {
        // Branch for every kind except 6. The verify request is sent only for a non-empty code and
        // its response is discarded; the UI-thread success notice with tag 3 also needs a non-null
        // holder.
        ApiClient apiClient = new ApiClient((Activity) this.host);
        MultiPurposeHolder holder = (MultiPurposeHolder) this.holder;
        String otpCode = (String) this.text;
        try {
          boolean isEmpty = otpCode == null || otpCode.isEmpty();
          if (!isEmpty) {
            // URLEncoder with UTF-8 escapes both values, turning a space into '+' and '&' into
            // %26, so they cannot split the query.
            apiClient.getJson(String.format("/user/profile/verify?username=%1$s&code=%2$s",
                URLEncoder.encode((String) this.extra, "UTF-8"), URLEncoder.encode(otpCode, "UTF-8"))).toString();
          }
          if (holder != null && !isEmpty) {
            MainMenuClickListener clickListener = (MainMenuClickListener) holder.owner;
            clickListener.activity.runOnUiThread(new ActionRunnable(holder, 3));
          }
        } catch (Exception e) {
          if (holder != null) {
            holder.onFailure(e);
          }
        }
        break;
      }
      case 6: {
        // Here holder is the CancelHandler whose activity, flags and credentials drive the routing
        // below.
        CancelHandler cancelHandler = (CancelHandler) this.holder;
        ApiClient apiClient = new ApiClient((Activity) this.host);
        String otpCode = (String) this.text;
        try {
          // An empty code skips verification yet still reaches the routing below; only a null code
          // finishes the activity.
          if (otpCode != null && !otpCode.isEmpty()) {
            apiClient.getJson(String.format("/user/profile/verify?username=%1$s&code=%2$s",
                URLEncoder.encode((String) this.extra, "UTF-8"), URLEncoder.encode(otpCode, "UTF-8"))).toString();
          }

          // Exceptions from any step are swallowed, so a failed verify leaves the activity as it
          // is.
          EditProfileActivity profileActivity = cancelHandler.activity;
          if (otpCode == null) {
            profileActivity.finish();
          } else if (profileActivity.isNewUser()) {
            // useAlternateCode decides which slot gets the code: true sends it as the captcha with
            // otp null, and false sends it as the otp with captcha null.
            String otp = cancelHandler.useAlternateCode ? null : otpCode;
            String captcha = cancelHandler.useAlternateCode ? otpCode : null;
            EditProfileActivity.submitRegistration(cancelHandler.activity,
                cancelHandler.apiClient,
                cancelHandler.userName,
                cancelHandler.password,
                otp, captcha);
          } else {
            EditProfileActivity.openNextScreen(profileActivity);
          }
        } catch (Exception e) {
        }
        break;
      }
    }
  }
}
