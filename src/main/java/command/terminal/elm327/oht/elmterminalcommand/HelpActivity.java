/*
 * Shows the activity_help layout; the class adds no handlers or state of its own.
 */
package command.terminal.elm327.oht.elmterminalcommand;

import android.os.Bundle;

/**
 * Plain help-text screen, opened by the guide's Contact button.
 */
public class HelpActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
