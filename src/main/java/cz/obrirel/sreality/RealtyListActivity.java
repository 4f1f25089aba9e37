package cz.obrirel.sreality;

import androidx.appcompat.app.AppCompatActivity;

/** The app's one activity: it hosts the home screen and opens every other screen. */
public class RealtyListActivity extends AppCompatActivity {

    /** The kinds of stacks of the home page. */
    public enum StackType {
        ST_PROJECT, ST_FAVOURITE, ST_LAST_SEARCH, ST_ABROAD, ST_USER, ST_USER_EMPTY, ST_UNKNOWN
    }
}
