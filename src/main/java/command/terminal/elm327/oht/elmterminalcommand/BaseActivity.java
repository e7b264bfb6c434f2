package command.terminal.elm327.oht.elmterminalcommand;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The AppCompat activity that the app's toolbar screens extend.
 */
public class BaseActivity extends AppCompatActivity {
}
