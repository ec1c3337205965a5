/*
 * Shared file-name constants for the app's database files and their packaged archive.
 */
package com.galvonex.lab.ar;

public interface SPDbConst {
   String DATABASE_NAME = "database.db";
   String DATABASE_ZIPNAME = "database.png";
   String USER_DATABASE_NAME = "userdatabase.db";
   String USER_DATABASE_NAME_HIPAGESOGO = "hipagesogo.db";
}
