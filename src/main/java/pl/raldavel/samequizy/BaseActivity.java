/*
 * Empty AppCompatActivity subclass; it adds no state or behaviour.
 */
package pl.raldavel.samequizy;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
