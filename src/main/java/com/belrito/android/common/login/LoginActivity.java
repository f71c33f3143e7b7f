/*
 * Sign-in screen. It reads a user name and password and asks the connection manager to sign in. On
 * success it saves the login and opens the main activity; on failure it shows a failure text. When
 * started with the logout action, it first disconnects, clears the saved login and hides the
 * progress screen.
 */
package com.belrito.android.common.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.config.AccessControl;
import com.belrito.android.common.connection.ConnectionManager;
import com.megapathvoice.megapathone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class LoginActivity extends AppCompatActivity {
    public static final String ACTION_LOGOUT = "com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT";

    private final ConnectionManager connectionManager = ClientCommonApplication.getInstance().getConnectionManager();
    private EditText userName;
    private EditText password;
    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null only on a first creation. A recreated activity, for example
        // after rotation, therefore does not disconnect and clear the login a second time.
        if (savedInstanceState == null && ACTION_LOGOUT.equals(getIntent().getAction())) {
            connectionManager.disconnect();
            AccessControl.clearLogin();
            ProgressActivity.hide(this);
        }
        setContentView(R.layout.login);
        userName = findViewById(R.id.user_name);
        password = findViewById(R.id.password);
        error = findViewById(R.id.login_error);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    private void signIn() {
        // The user name is trimmed of surrounding spaces, while the password is taken exactly as
        // typed.
        String user = userName.getText().toString().trim();
        String secret = password.getText().toString();
        // The login is saved only after signIn returns true, so a failed attempt leaves any
        // earlier saved login in place.
        if (connectionManager.signIn(user, secret)) {
            AccessControl.saveLogin(user, secret);
            startActivity(new Intent(this, MainActivity.class));
            // finish removes the login screen, so going back from the main activity does not
            // return here.
            finish();
        } else {
            error.setText(R.string.login_failed);
        }
    }
}
