package com.bellevan.exampl;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void loginLayoutInflatesFromTheResourceTable() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        View login = LayoutInflater.from(context).inflate(R.layout.activity_login, null);
        assertTrue(login.findViewById(R.id.email).findViewById(R.id.editbox) instanceof EditText);
    }
}
