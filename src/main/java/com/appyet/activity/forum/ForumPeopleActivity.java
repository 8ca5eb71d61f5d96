package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

public class ForumPeopleActivity extends AppCompatActivity {
}
