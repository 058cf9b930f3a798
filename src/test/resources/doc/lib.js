this.fromLibrary = 'yes';
