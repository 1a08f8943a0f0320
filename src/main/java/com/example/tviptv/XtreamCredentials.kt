package com.example.tviptv
