package com.ellerel.app.dns
