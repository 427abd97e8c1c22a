/*
 * Lists every toggle of one toolbar in a themed grid, pinned ones first, and lets the user run a
 * toggle or change its pin. Taps go to the toggle's own screen when it has an intent, else run it
 * here, record it as last used and refresh the notification. Pin changes go to DbAction, after
 * which the grid is reloaded and the notification redrawn, so both always match the stored pins.
 */
package com.root.uninstaller.activity;

import androidx.appcompat.app.AppCompatActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrolia.db.DbAction;
import com.belrolia.librarywidget.R$id;
import com.belrolia.librarywidget.R$layout;
import com.belrolia.librarywidget.R$string;
import com.belrolia.model.SettingToggleAction;
import com.belrolia.model.WidgetTheme;
import com.belrolia.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Every toggle of one toolbar (extra_parent) in a grid: a tap runs it, the context menu pins or
 * unpins it.
 */
public class MoreToggleActionActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Intent extra with the id of the toolbar whose toggles are shown.
     */
    public static final String EXTRA_PARENT = "extra_parent";
    // the toolbar has five slots
    static final int MAX_PIN = 5;
    /**
     * Menu item ids; onContextItemSelected tells the two apart by them.
     */
    static final int MENU_PIN = 1;
    static final int MENU_UNPIN = 2;

    private int parent;
    private WidgetTheme widgetTheme;
    private ArrayAdapter<SettingToggleAction> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R$layout.moreaction_activity);
        setTitle(R$string.title_more_action);
        // Without the extra the screen shows toolbar 2.
        parent = getIntent().getIntExtra(EXTRA_PARENT, 2);
        // The grid's background, icons and label colors follow the theme currently stored for this
        // toolbar.
        widgetTheme = new WidgetTheme(this, DbAction.getInstance(this).getKeyThemeCurrent(parent));

        GridView grid = (GridView) findViewById(R$id.gv_GridToggleAction);
        grid.setBackgroundResource(widgetTheme.bg_main);
        // Resource 0 is acceptable only because getView is overridden and never asks ArrayAdapter
        // to inflate.
        adapter = new ArrayAdapter<SettingToggleAction>(this, 0, new ArrayList<SettingToggleAction>()) {
            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                // Recycled cells are rebound fully, including the pin mark, so a reused view never
                // shows the previous toggle's state.
                if (view == null)
                    view = getLayoutInflater().inflate(R$layout.item_action, viewGroup, false);
                SettingToggleAction action = getItem(position);
                ((ImageView) view.findViewById(R$id.iv_action_MoreActionActivity))
                        .setImageDrawable(action.getDrawable(MoreToggleActionActivity.this, widgetTheme));
                TextView name = (TextView) view.findViewById(R$id.tv_NameAction_MoreActionActivity);
                name.setText(action.getLabel(MoreToggleActionActivity.this));
                name.setTextColor(widgetTheme.getColorFilter(true));
                // INVISIBLE rather than GONE keeps every cell the same size whether pinned or not.
                view.findViewById(R$id.iv_isPin).setVisibility(action.getPin() == 1 ? View.VISIBLE : View.INVISIBLE);
                return view;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        registerForContextMenu(grid);
        loadActions();
    }

    private void loadActions() {
        DbAction db = DbAction.getInstance(this);
        // Clearing first means each reload lists every toggle once.
        adapter.clear();
        // Pinned toggles (pin 1) are added before the rest, matching the order the toolbar uses.
        adapter.addAll(db.getActionsWithPin(this, parent, 1));
        adapter.addAll(db.getActionsWithPin(this, parent, 0));
    }

    /**
     * Runs the toggle the way the toolbar does: through its own screen when it has one.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SettingToggleAction action = adapter.getItem(position);
        Intent intent = action.getIntent(this);
        if (intent != null) {
            // The toggle's screen receives the toggle id as the intent action; HelperActivity
            // parses it back with Integer.parseInt.
            intent.setAction(String.valueOf(action.getIdAction()));
            startActivity(intent);
        } else {
            // Runs directly with this activity as context, then stores it as the last used toggle
            // and redraws the notification, as HelperActivity does.
            action.execute(this, 0);
            DbAction.getInstance(this).updateLastToogle(action.getIdAction());
            MyUtil.updateNotification(this);
        }
        // Redraws the cells so icons reflect the toggle's new state.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        SettingToggleAction action = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        // Exactly one entry is offered: unpin for a pinned toggle, pin otherwise.
        if (action.getPin() == 1)
            menu.add(0, MENU_UNPIN, 0, R$string.action_unpin_context_menu);
        else
            menu.add(0, MENU_PIN, 0, R$string.action_pin_context_menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        SettingToggleAction action = adapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        DbAction db = DbAction.getInstance(this);
        if (item.getItemId() == MENU_PIN) {
            // The count comes from the database for the whole toolbar, so pins not shown in this
            // grid also take up slots; at five the pin is refused with a toast and nothing is
            // reloaded.
            if (db.countPinned(parent) >= MAX_PIN) {
                Toast.makeText(this, R$string.toast_iscan_pin, Toast.LENGTH_SHORT).show();
                return true;
            }
            db.setPin(parent, action.getIdAction(), 1);
        } else if (item.getItemId() == MENU_UNPIN) {
            db.setPin(parent, action.getIdAction(), 0);
        } else {
            // Menu items other than these two are passed to the superclass.
            return super.onContextItemSelected(item);
        }
        // Reload then refresh, so the grid order and the toolbar slots both show the new pin.
        loadActions();
        MyUtil.updateNotification(this);
        return true;
    }
}
