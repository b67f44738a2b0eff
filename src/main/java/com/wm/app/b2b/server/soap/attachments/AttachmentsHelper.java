package com.wm.app.b2b.server.soap.attachments;

public class AttachmentsHelper
{
}
