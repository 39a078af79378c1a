/*
 * Plain data holder for one video; all fields are public and unvalidated.
 */
package com.easemob.uikit.domain;

public class VideoEntity {
    public int ID;
    public String filePath;         // 文件路径
    public String title;            // 文件名称
    public int duration;            // 时长
    public int size;                // 文件大小
}
