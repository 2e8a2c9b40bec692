/*
 * Builds a User from the "users" object of a response. It starts from the User cached in shared
 * preferences with the same userId when one exists, then overwrites that user's name, email,
 * phone, year of birth and installer. Fields this method does not set keep their cached values.
 */
package com.lanvitro.remote.retrofit;

import android.content.Context;

import com.lanvitro.remote.classes.users.Installer;
import com.lanvitro.remote.classes.users.User;
import com.lanvitro.remote.classes.users.Users;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class UserDeserializer implements JsonDeserializer<User>
{
    private final Context context;

    public UserDeserializer(Context context)
    {
        this.context = context;
    }

    @Override
    public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        JsonObject object = json.getAsJsonObject();

        // Falls back to a fresh User when no users are cached or none has this id.
        User user = new User();
        JsonObject usersObject = object.get("users").getAsJsonObject();
        int id = usersObject.get("userId").getAsInt();
        Users users = SharedPreferenceHelper.getPref(this.context, "com.lanvitro.remote.USERS", Users.class);
        if (users != null && users.getUser(id) != null)
        {
            user = users.getUser(id);
        }
        // firstName, lastName and phone must be present as keys but may be JSON null, which clears
        // the value to null.
        JsonElement firstNameElement = usersObject.get("firstName");
        String firstName = null;
        if (!firstNameElement.isJsonNull())
        {
            firstName = firstNameElement.getAsString();
        }
        user.setFirstName(firstName);
        JsonElement lastNameElement = usersObject.get("lastName");
        String lastName = null;
        if (!lastNameElement.isJsonNull())
        {
            lastName = lastNameElement.getAsString();
        }
        user.setLastName(lastName);
        // Email is required and must not be null.
        user.setEmail(usersObject.get("email").getAsString());
        JsonElement phoneElement = usersObject.get("phone");
        String phone = null;
        if (!phoneElement.isJsonNull())
        {
            phone = phoneElement.getAsString();
        }
        user.setPhone(phone);
        if (usersObject.has("yearOfBirth"))
        {
            user.setYearOfBirth(usersObject.get("yearOfBirth").getAsInt());
        }
        else
        {
            // A missing year of birth is stored as 0, overwriting any cached value.
            user.setYearOfBirth(0);
        }
        // A new Installer always replaces the cached one. When "installer" is absent or inactive,
        // it keeps its defaults with no url set.
        Installer installer = new Installer();
        if (usersObject.has("installer"))
        {
            JsonObject installerObject = usersObject.getAsJsonObject("installer");
            boolean installerActive = installerObject.get("active").getAsBoolean();
            if (installerActive)
            {
                installer.setActive(true);
                // url is read only for an active installer, and it is then required.
                installer.setUrl(installerObject.get("url").getAsString());
            }
        }
        user.setInstaller(installer);

        return user;
    }
}
